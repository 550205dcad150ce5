/*
 * Server verdict for a submitted answer, parsed by Gson into all-nullable fields, with two
 * accessors that supply defaults for the verdict fields.
 */
package com.pelrefen.japanese.data.exam

import com.google.gson.annotations.SerializedName

data class QbankAnswerResult(
    @SerializedName("is_correct") val isCorrect: Boolean? = null,
    @SerializedName("correct_index") val correctIndex: Int? = null,
    val explanation: String? = null,
    val explain: QbankExplain? = null,
    val crowd: String? = null,
    val accuracy: Double? = null,
    val band: String? = null,
    @SerializedName("band_label") val bandLabel: String? = null,
    @SerializedName("need_reason") val needReason: Boolean? = null,
    @SerializedName("next_review") val nextReview: String? = null,
    val recorded: Boolean? = null,
    val duplicate: Boolean? = null,
) {
    /**
     * A missing verdict counts as incorrect.
     */
    val correct: Boolean get() = isCorrect ?: false
    /**
     * Defaults to 0 when absent, which looks the same as a real first-option answer.
     */
    val correctIdx: Int get() = correctIndex ?: 0
}
