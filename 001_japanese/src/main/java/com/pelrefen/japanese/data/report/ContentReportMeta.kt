/*
 * Holds the content report status fields read from Gson-named keys, all nullable, and gives
 * non-null read views for display: the status label comes from ReportStatus.label applied to the
 * status text.
 */
package com.pelrefen.japanese.data.report

import com.google.gson.annotations.SerializedName

/**
 * 内容举报回执 / 举报状态的元数据。
 */
data class ContentReportMeta(
    val reported: Boolean? = null,
    val kinds: List<String>? = null,
    val body: String? = null,
    val status: String? = null,
    val reply: String? = null,
    @SerializedName("kind_labels") val kindLabels: Map<kotlin.String, kotlin.String>? = null,
    @SerializedName("token_surface") val tokenSurface: String? = null,
    @SerializedName("claimed_kind") val claimedKind: String? = null,
    val claimed: String? = null,
    val awarded: Int? = null,
    @SerializedName("reward_hint") val rewardHint: String? = null,
) {
    /**
     * Both null and false count as not reported.
     */
    val isReported: Boolean get() = reported == true
    /**
     * A missing status becomes empty text.
     */
    val statusText: String get() = status ?: ""
    /** 状态的显示标签。 */
    val statusLabel: String get() = ReportStatus.label(statusText)
    /**
     * A missing awarded value reads as 0 points.
     */
    val awardedPoints: Int get() = awarded ?: 0
}
