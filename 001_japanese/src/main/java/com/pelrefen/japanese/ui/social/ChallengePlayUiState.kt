/*
 * Immutable state for playing a challenge: a list of words is stepped through by currentIndex,
 * with answer counters and loading, result and error flags beside it.
 */
package com.pelrefen.japanese.ui.social

import com.pelrefen.japanese.domain.model.WordDetail

data class ChallengePlayUiState(
    val challenge: ChallengeUiItem? = null,
    val words: List<WordDetail> = emptyList(),
    val currentIndex: Int = 0,
    val correctCount: Int = 0,
    val incorrectCount: Int = 0,
    val isLoading: Boolean = true,
    val isSubmitting: Boolean = false,
    val showResult: Boolean = false,
    val errorMessage: String? = null,
    val submitError: String? = null,
    val elapsedSeconds: Int = 0,
) {
    /**
     * Null when the list is empty or currentIndex has moved past the last word.
     */
    val currentWord: WordDetail?
        get() = words.getOrNull(currentIndex)

    val totalWords: Int
        get() = words.size

    val progress: Float
        get() = if (words.isEmpty()) {
            0f
        } else {
            (currentIndex + 1).toFloat() / words.size
        }
}
