package com.pelrefen.japanese.ui.stats

import java.time.LocalDate

/** 单日正确率 */
internal data class AccuracyPoint(
    val date: LocalDate,
    val accuracy: Float,
)
