/*
 * Holds one review session's screen state as an immutable snapshot. Stored counters and index feed
 * values that are recomputed on every read.
 */
package com.pelrefen.japanese.ui.study

import com.pelrefen.japanese.domain.model.ReviewBatch
import com.pelrefen.japanese.domain.model.UserAchievement
import com.pelrefen.japanese.domain.model.WordDetail

/** 学习会话 UI 状态 */
data class ReviewUiState(
    val wordDetails: List<WordDetail> = emptyList(),
    val currentIndex: Int = 0,
    val isFlipped: Boolean = false,
    val correctCount: Int = 0,
    val incorrectCount: Int = 0,
    val isSessionComplete: Boolean = false,
    val isLoading: Boolean = true,
    val sessionStartTime: Long = 0L,
    val unlockedAchievement: UserAchievement? = null,
    /** 会话开始时的到期词总数。 */
    val dueTotalAtStart: Int = 0,
    val remainingDue: Int = 0,
) {
    /**
     * Always false once the session is complete; otherwise ReviewBatch decides from the starting
     * due total and the batch size.
     */
    val showsDueTotal: Boolean
        get() = !isSessionComplete &&
            ReviewBatch.showsDueTotal(
                dueTotalAtStart,
                wordDetails.size,
            )

    val hasNextRound: Boolean
        get() = remainingDue > 0

    val currentWord: WordDetail?
        get() = wordDetails.getOrNull(currentIndex)

    /**
     * Counts the current card as seen: with 4 words, index 0 gives 0.25 and index 3 gives 1.0; an
     * empty list gives 0.
     */
    val progress: Float
        get() = if (wordDetails.isEmpty()) 0f else (currentIndex + 1).toFloat() / wordDetails.size

    val accuracy: Double
        get() {
            val total = correctCount + incorrectCount
            return if (total > 0) correctCount.toDouble() / total else 0.0
        }
}
