package com.pelrefen.japanese.data.exam

import com.google.gson.annotations.SerializedName

/** 纠错上报的返回结果。 */
data class QbankReportResult(
    val reported: Boolean? = null,
    val kind: String? = null,
    @SerializedName("kind_label")
    val kindLabel: String? = null,
    val status: String? = null
)
