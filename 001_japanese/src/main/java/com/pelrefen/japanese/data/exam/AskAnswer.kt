/*
 * Carries one question-and-answer record with every field nullable; id returns conversationId, or
 * an empty string when it is null.
 */
package com.pelrefen.japanese.data.exam

data class AskAnswer(
    val conversationId: String? = null,
    val question: String? = null,
    val imageCount: Int? = null,
    val answer: String? = null,
    val createdAt: String? = null,
) {
    val id: String get() = conversationId ?: ""
}
