/*
 * Immutable state for the ask screen: text and image input, busy flags, quota, answers and
 * transient messages, plus derived properties for the submit button and quota line.
 */
package com.pelrefen.japanese.ui.ai

import com.pelrefen.japanese.data.exam.AskAnswer
import com.pelrefen.japanese.data.exam.AskStatus
import com.pelrefen.japanese.data.exam.ExamLoadState

/**
 * A copy with whitespace-only text and no images keeps canSubmit false, and a negative or missing
 * remaining quota leaves remainingLine null.
 */
data class AskUi(
    val gate: ExamLoadState = ExamLoadState.Loading,
    val status: AskStatus = AskStatus.FALLBACK,
    val text: String = "",
    val images: List<PickedImage> = emptyList(),
    val submitting: Boolean = false,
    val preparingImage: Boolean = false,
    val answer: AskAnswer? = null,
    val history: List<AskAnswer> = emptyList(),
    val quotaBlocked: Boolean = false,
    val quotaHint: String = "",
    val errorMessage: String? = null,
    val toast: String? = null,
) {
    /** 是否可提交当前问题：有文字或图片，且未被占用、未超配额 */
    val canSubmit: Boolean get() = !submitting && !preparingImage && status.isAvailable &&
        !quotaBlocked && (text.isNotBlank() || images.isNotEmpty())

    /** 配额剩余展示；剩余未知或为负时为 null */
    val remainingLine: String?
        get() = status.quota?.remaining?.takeIf { it >= 0 }?.let { "今天还能问 $it 次" }
}
