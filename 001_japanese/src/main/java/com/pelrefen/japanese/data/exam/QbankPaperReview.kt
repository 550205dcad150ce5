/*
 * Holds a paper review and derives accuracy, a non-null question list and each question's shared
 * passage.
 */
package com.pelrefen.japanese.data.exam

import com.google.gson.annotations.SerializedName

/** 시험지 리뷰 응답. */
data class QbankPaperReview(
    @SerializedName("session_id") val sessionId: Int? = null,
    val mode: String? = null,
    val questions: List<QbankQuestion>? = null,
    val passages: Map<String, QbankPassage>? = null,
    val total: Int? = null,
    val right: Int? = null,
    val wrong: Int? = null,
    val blank: Int? = null,
    @SerializedName("duration_sec") val durationSec: Int? = null,
) {
    /** 정답률 (0~100). */
    val accuracyPct: Int
        get() {
            val t = total ?: 0
            // Rounds to the nearest percent: 7 right of 9 gives 78; a zero or missing total gives
            // 0.
            return if (t > 0) Math.round((right ?: 0).toDouble() * 100.0 / t).toInt() else 0
        }

    val questionList: List<QbankQuestion> get() = questions ?: emptyList()

    /**
     * Passage map keys are strings, so passageId is looked up as text.
     */
    fun passageFor(q: QbankQuestion): QbankPassage? =
        q.passageId?.let { passages?.get(it.toString()) }
}
