/*
 * Bundles everything the Grind screen renders into one immutable snapshot, whose defaults describe
 * a loading, empty session. The counts are derived from the collections, so passedCount and
 * totalCount always agree with passedWordIds and words. Timing checks compare response times
 * against thresholdMs.
 */
package com.pelrefen.japanese.ui.study

import com.pelrefen.japanese.domain.model.WordDetail

/**
 * Immutable UI state for the Grind study mode.
 */
data class GrindUiState(
    /** Words in the current session. */
    val words: List<WordDetail> = emptyList(),
    /** IDs of words that have been passed. */
    val passedWordIds: Set<Long> = emptySet(),
    /** The word currently being drilled. */
    val currentWord: WordDetail? = null,
    /** Options for the current word. */
    val options: List<String> = emptyList(),
    /** Index of the correct option. */
    val correctOptionIndex: Int = 0,
    /** Index selected by the student on the most recent attempt. */
    val selectedOptionIndex: Int? = null,
    /** True when answer reveal is shown. */
    val showAnswer: Boolean = false,
    /** Response time for the last answer, in ms. */
    val lastResponseMs: Int? = null,
    /** Total reps this session. */
    val totalReps: Int = 0,
    /** Total correct this session. */
    val totalCorrect: Int = 0,
    /** Per-word repetition count. */
    val repsPerWord: Map<Long, Int> = emptyMap(),
    /** Per-word best response time. */
    val bestResponsePerWord: Map<Long, Int> = emptyMap(),
    /** Running average response time. */
    val averageResponseMs: Int = 0,
    /** Loading state. */
    val isLoading: Boolean = true,
    /** Session complete. */
    val isCompleted: Boolean = false,
    /** Elapsed seconds. */
    val durationSeconds: Int = 0,
    /** KPI target for response time (ms). */
    val thresholdMs: Int = 3000,
) {
    /**
     * Derived from a set, so a word passed twice still counts once.
     */
    val passedCount: Int get() = passedWordIds.size
    /**
     * Counts list entries, so a word listed twice counts twice.
     */
    val totalCount: Int get() = words.size
    /**
     * A threshold of zero or below turns timing off. With the default of 3000, a 2999 ms answer
     * passes but an answer of exactly 3000 ms fails, because the comparison is strict.
     */
    val isTimed: Boolean get() = thresholdMs > 0

    /** True if the given response time is under the KPI threshold (always true if untimed). */
    fun isPassingTime(responseMs: Int): Boolean = !isTimed || responseMs < thresholdMs
}
