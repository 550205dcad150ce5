/*
 * Holds the item counts planned for one study session and derives its totals from them on every
 * read, so the totals always match the current fields.
 */
package com.pelrefen.japanese.service

/**
 * Planned item counts for a study session.
 * Pure value type — no IO, no Android dependencies.
 */
data class SessionPlan(
    val preset: SessionPlanPreset,
    val reviewCount: Int,
    val newCount: Int,
    val repairCount: Int,
    val estimatedMinutes: Int,
    /** Intervention items, counted in the word total. */
    val interventionCount: Int = 0,
    val planNote: String? = null,
    /** Grammar items, counted separately from the word total. */
    val grammarReviewCount: Int = 0,
    val grammarNewCount: Int = 0,
) {
    val grammarTotal: Int get() = grammarReviewCount + grammarNewCount
    /**
     * Sums word and grammar items. For example, 10 review, 5 new, 2 intervention and 3 grammar
     * items give 20.
     */
    val total: Int get() = reviewCount + newCount + interventionCount + grammarTotal
    /**
     * True only when every category counted in total is zero.
     */
    val isEmpty: Boolean get() = total == 0
    val wordTotal: Int get() = reviewCount + newCount + interventionCount
}
