/*
 * Lists the selectable review schedulers with their stored keys and display names.
 */
package com.pelrefen.japanese.domain.algorithm

enum class ReviewAlgorithm(val rawValue: String, val displayName: String) {
    FSRS("fsrs", "FSRS 智能调度"),
    SM2("sm2", "经典 SM-2");

    companion object {
        val DEFAULT: ReviewAlgorithm = FSRS

        /**
         * Null or unknown keys fall back to FSRS.
         */
        fun fromRawValue(raw: String?): ReviewAlgorithm {
            return entries.firstOrNull { it.rawValue == raw } ?: DEFAULT
        }
    }
}
