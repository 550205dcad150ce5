/*
 * Carries one snapshot of study counters into mission checks, where each MissionTemplate checker
 * reads it to decide completion; accuracy is the only derived value and is recomputed on every
 * read.
 */
package com.pelrefen.japanese.domain.model

/** Snapshot of study state passed to the mission checker. */
data class MissionContext(
    /** Number of newly learned words. */
    val wordsLearned: Int = 0,
    /** Number of reviews completed. */
    val wordsReviewed: Int = 0,
    /** Total study minutes. */
    val studyMinutes: Int = 0,
    /** Number of correct answers. */
    val correctCount: Int = 0,
    /** Total answers. */
    val totalCount: Int = 0,
    /** Question modes that were used. */
    val usedModes: Set<String> = emptySet(),
    /** Number of mistakes. */
    val mistakeCount: Int = 0,
    /** Longest correct streak. */
    val longestCorrectRun: Int = 0,
) {
    /**
     * Gives correctCount over totalCount, e.g. 3 of 4 gives 0.75; with no answers it returns 0.0
     * instead of dividing by zero.
     */
    val accuracy: Double
        get() = if (totalCount > 0) correctCount.toDouble() / totalCount.toDouble() else 0.0
}
