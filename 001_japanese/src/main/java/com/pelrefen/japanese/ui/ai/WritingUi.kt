/*
 * Immutable state for the writing-correction screen, holding the load gate, quota status, draft,
 * results, history, messages and export progress, plus two getters derived from them.
 */
package com.pelrefen.japanese.ui.ai

import com.pelrefen.japanese.data.exam.ExamLoadState
import com.pelrefen.japanese.data.exam.WritingStatus
import com.pelrefen.japanese.data.exam.WritingSubmission

data class WritingUi(
    val gate: ExamLoadState = ExamLoadState.Loading,
    val status: WritingStatus = WritingStatus.FALLBACK,
    val title: String = "",
    val text: String = "",
    val submitting: Boolean = false,
    val result: WritingSubmission? = null,
    val history: List<WritingSubmission> = emptyList(),
    val quotaBlocked: Boolean = false,
    val quotaHint: String = "",
    val errorMessage: String? = null,
    val toast: String? = null,
    val exporting: Boolean = false,
    val exportedUrl: String? = null,
) {
    /**
     * Every condition must hold: for example, blank text or a quota block each keep submission
     * disabled.
     */
    val canSubmit: Boolean get() = !submitting && status.isAvailable && !quotaBlocked && text.isNotBlank()
    /**
     * A missing or negative remaining count yields null, so no line is shown; zero still produces
     * a line.
     */
    val remainingLine: String? get() = status.quota?.remaining?.takeIf { it >= 0 }?.let { "今天还能批改 $it 篇" }
}
