/*
 * Models one exam paper row with a completion fraction.
 */
package com.pelrefen.japanese.data.exam

/**
 * 시험지 회차 리스트 한 줄.
 */
data class QbankPaper(
    val id: Int = 0,
    val title: String? = null,
    val year: Int? = null,
    val month: Int? = null,
    val total: Int? = null,
    val done: Int? = null,
) {
    val progress: Double
        get() {
            val t = total ?: 0
            // Zero or missing total gives 0.0; done 3 of 12 gives 0.25.
            return if (t > 0) (done ?: 0).toDouble() / t else 0.0
        }
}
