/*
 * Immutable snapshot of a triage session: a word queue, a cursor into it, a reveal flag and
 * tallies. The defaults mean it is still loading and nothing is queued.
 */
package com.pelrefen.japanese.ui.home

import com.pelrefen.japanese.data.db.entity.Word

data class TriageUiState(
  val loading: Boolean = true,
  val queue: List<Word> = emptyList(),
  /** Index of the card currently shown. */
  val index: Int = 0,
  /** Whether the current card is revealed. */
  val revealed: Boolean = false,
  val forgotCount: Int = 0,
  val rememberedCount: Int = 0,
  val finished: Boolean = false,
) {
  /**
   * Null once index passes the end of the queue, or when the queue is empty.
   */
  val current: Word? get() = queue.getOrNull(index)
  val total: Int get() = queue.size
}
