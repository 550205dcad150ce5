/*
 * Carries a note body for one question; Gson serializes questionId as question_id.
 */
package com.pelrefen.japanese.data.exam

import com.google.gson.annotations.SerializedName

data class QbankNoteRequest(
    @SerializedName("question_id") val questionId: Int,
    val body: String,
)
