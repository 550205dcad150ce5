package com.pelrefen.japanese.data.exam

import com.google.gson.annotations.SerializedName

/** 「题库」总览。 */
data class QbankOverview(
    val bank: String? = null,
    @SerializedName("bank_name") val bankName: String? = null,
    @SerializedName("group_label") val groupLabel: String? = null,
    val level: Int? = null,
    @SerializedName("total_questions") val totalQuestions: Int? = null,
    @SerializedName("papers_count") val papersCount: Int? = null,
    val mine: QbankMine? = null,
    val quota: QbankQuota? = null,
    @SerializedName("due_count") val dueCount: Int? = null,
    @SerializedName("priority_basis") val priorityBasis: String? = null,
    val priority: List<QbankPriorityItem>? = null,
    val papers: List<QbankPaper>? = null,
) {
    /** 分组标签，缺省为"场次"。 */
    val group: String get() = groupLabel ?: "场次"
}
