package com.pelrefen.japanese.ui.ai

/**
 * 「语体对比」结构化结果。[usage] 可能为空（没有"适用场合"行时）。
 */
data class StyleContrast(
    val polite: String,
    val plain: String,
    val casual: String,
    val usage: String?
)
