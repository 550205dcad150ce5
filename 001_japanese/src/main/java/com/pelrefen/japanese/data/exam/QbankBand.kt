/*
 * Maps band letters S to D onto difficulty labels, and any other band, such as "?", falls to the
 * insufficient-sample label.
 */
package com.pelrefen.japanese.data.exam

/** 难度档位语义。 */
object QbankBand {
    fun label(band: String): String = when (band) {
        "S" -> "地狱题"
        "A" -> "难题"
        "B" -> "中等"
        "C" -> "较易"
        "D" -> "送分题"
        else -> "样本不足"
    }

    /** run result 展示顺序（最易到最难，样本不足在末尾）。 */
    val resultOrder = listOf("D", "C", "B", "A", "S", "?")
}
