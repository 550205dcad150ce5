package com.pelrefen.japanese.data.report

import com.google.gson.annotations.SerializedName

/**
 * 内容举报的原始回执。
 */
data class ContentReportReceipt(
    val reported: Boolean? = null,
    val kinds: List<String>? = null,
    val summary: String? = null,
    val status: String? = null,
    @SerializedName("reward_hint") val rewardHint: String? = null,
)
