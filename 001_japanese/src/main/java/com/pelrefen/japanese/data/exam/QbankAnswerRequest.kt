/*
 * Request body for submitting one question-bank answer, serialized by Gson with snake_case keys.
 */
package com.pelrefen.japanese.data.exam

import com.google.gson.annotations.SerializedName

/**
 * Only errorReason, durationMs and mock have defaults; the other fields must always be supplied.
 */
data class QbankAnswerRequest(
    @SerializedName("session_id") val sessionId: Int,
    @SerializedName("question_id") val questionId: Int,
    @SerializedName("chosen_index") val chosenIndex: Int,
    val confidence: String,
    @SerializedName("error_reason") val errorReason: String? = null,
    @SerializedName("duration_ms") val durationMs: Int = 0,
    val mock: Boolean = false,
)
