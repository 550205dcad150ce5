package com.pelrefen.japanese.data.report

import com.google.gson.annotations.SerializedName

/** 问题报告附带的环境上下文。 */
data class IssueEnv(
    @SerializedName("page_path") val pagePath: String? = null,
    @SerializedName("app_version") val appVersion: String? = null,
    @SerializedName("sdk_version") val sdkVersion: String? = null,
    val device: String? = null,
    val network: String? = null,
    @SerializedName("last_error") val lastError: String? = null,
)
