/*
 * Immutable snapshot of the mini study window: a word queue, position in it, reveal flag and
 * session counters.
 */
package com.pelrefen.japanese.desktop.mini

import com.pelrefen.japanese.domain.model.WordDetail

/** 小窗 UI 状态：当前队列 + 揭晓态 + 进度。 */
data class MiniStudyState(
    val isLoading: Boolean = true,
    val queue: List<WordDetail> = emptyList(),
    val index: Int = 0,
    val isRevealed: Boolean = false,
    val doneThisSession: Int = 0,
    val reviewLeft: Int = 0,
    val message: String? = null,
) {
    /**
     * Null when index is outside the queue, e.g. index 3 of a three-word queue.
     */
    val current: WordDetail? get() = queue.getOrNull(index)
}
