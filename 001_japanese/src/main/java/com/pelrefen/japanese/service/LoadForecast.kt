package com.pelrefen.japanese.service

/** 题量预估区间：每日与总量的上下限。 */
data class LoadForecast(
    val perDayLow: Int, val perDayHigh: Int,
    val totalLow: Int, val totalHigh: Int
)
