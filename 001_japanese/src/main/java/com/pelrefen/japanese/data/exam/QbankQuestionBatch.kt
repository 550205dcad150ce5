package com.pelrefen.japanese.data.exam

import com.google.gson.annotations.SerializedName

/** 题库题目批次 */
data class QbankQuestionBatch(
    @SerializedName("session_id") val sessionId: Int? = null,
    val bank: String? = null,
    @SerializedName("bank_name") val bankName: String? = null,
    @SerializedName("paper_id") val paperId: Int? = null,
    @SerializedName("paper_title") val paperTitle: String? = null,
    val questions: List<QbankQuestion>? = null,
    val passages: Map<String, QbankPassage>? = null,
    val locked: Int? = null,
    @SerializedName("quota_exhausted") val quotaExhausted: Boolean? = null,
    @SerializedName("time_budget_sec") val timeBudgetSec: Int? = null,
    val timed: Boolean? = null,
    @SerializedName("mock_blocked") val mockBlocked: Boolean? = null,
    @SerializedName("mock_need") val mockNeed: Int? = null,
    @SerializedName("mock_remaining") val mockRemaining: Int? = null,
    val total: Int? = null,
) {
    /** 题目列表（questions 为空时返回空列表） */
    val questionList: List<QbankQuestion> get() = questions ?: emptyList()

    /** 取题目所属阅读主文（按 passageId 的字符串形式查 passages） */
    fun passageFor(q: QbankQuestion): QbankPassage? =
        q.passageId?.let { passages?.get(it.toString()) }
}
