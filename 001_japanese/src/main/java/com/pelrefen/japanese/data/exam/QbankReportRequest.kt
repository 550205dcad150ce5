package com.pelrefen.japanese.data.exam

import com.google.gson.annotations.SerializedName

/** 纠错上报请求体。 */
data class QbankReportRequest(
    @SerializedName("question_id")
    val questionId: Int,
    val kind: String,
    @SerializedName("claimed_answer")
    val claimedAnswer: Int? = null,
    val body: String? = null
)
