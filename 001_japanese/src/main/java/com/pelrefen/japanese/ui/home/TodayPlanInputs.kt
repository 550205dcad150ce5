/*
 * Default values stand in until real counts load. Int.MAX_VALUE in the two availability fields
 * means the supply is unknown and unbounded.
 */
package com.pelrefen.japanese.ui.home

/**
 * The counts and targets the home screen uses to build today's plan.
 */
data class TodayPlanInputs(
    val reviewCount: Int = 0,
    val dailyTarget: Int = 20,
    val wordsLearned: Int = 0,
    val grammarAvailable: Boolean = false,
    val grammarTarget: Int = 3,
    val grammarDue: Int = 0,
    val grammarLearnedToday: Int = 0,
    val grammarNewAvailable: Int = Int.MAX_VALUE,
    val interventionsDue: Int = 0,
    val newAvailable: Int = Int.MAX_VALUE,
) {
    /** Whether the source has no new words left. */
    val sourceExhausted: Boolean get() = newAvailable == 0

    /**
     * Example: 100 words in total with 120 learned gives 0, which makes sourceExhausted true once
     * stored in newAvailable. A total of 0 gives Int.MAX_VALUE, so the source never counts as
     * exhausted.
     */
    companion object {
        /**
         * New words still available in the source: [totalWordCount] minus [learnedInSource],
         * never below zero. An unknown source size (0 or less) reports [Int.MAX_VALUE].
         */
        fun newAvailable(totalWordCount: Int, learnedInSource: Int): Int =
            if (totalWordCount > 0) maxOf(0, totalWordCount - learnedInSource) else Int.MAX_VALUE
    }
}
