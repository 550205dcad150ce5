/*
 * Holds nullable practice totals and derives display values, treating any missing number as zero.
 */
package com.pelrefen.japanese.data.exam

/** 「我的做题」汇总。 */
data class QbankMine(
    val done: Int? = null,
    val correct: Int? = null,
    val solid: Int? = null,
    val mastery: Double? = null,
    val accuracy: Double? = null,
) {
    val doneCount: Int get() = done ?: 0
    val masteryPct: Int get() = Math.round(mastery ?: 0.0).toInt()
    val accuracyPct: Int get() = Math.round(accuracy ?: 0.0).toInt()
    /**
     * Correct minus solid, floored at zero: correct 8, solid 10 gives 0.
     */
    val luckyCount: Int get() = ((correct ?: 0) - (solid ?: 0)).coerceAtLeast(0)
    val accuracyAboveMastery: Boolean get() = (accuracy ?: 0.0) > (mastery ?: 0.0)
}
