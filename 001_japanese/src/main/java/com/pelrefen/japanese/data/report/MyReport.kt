/*
 * Gson-mapped record of one of the user's own reports. Every server field may be null, and the
 * getters below turn null into an empty string, zero or false, so screens never handle null.
 * sourceLabel and dateLabel are recomputed on every read.
 */
package com.pelrefen.japanese.data.report

import com.google.gson.annotations.SerializedName

/** 我的问题单一条。 */
data class MyReport(
    val id: Int = 0,
    val source: String? = null,    // issue | qbank | content
    val kind: String? = null,      // idea …
    val text: String? = null,
    val claim: String? = null,
    val status: String? = null,
    @SerializedName("status_label") val statusLabel: String? = null,
    val reply: String? = null,
    val awarded: Int? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("client_label") val clientLabel: String? = null,
    val unread: Boolean? = null,
) {
    val statusText: String get() = status.orEmpty()
    /**
     * A server label wins; otherwise ReportStatus.label is given the raw status, which is an empty
     * string when status is null.
     */
    val statusLabelText: String get() = statusLabel ?: ReportStatus.label(statusText)
    val awardedPoints: Int get() = awarded ?: 0
    val clientLabelText: String get() = clientLabel.orEmpty().trim()
    val isUnread: Boolean get() = unread == true

    /** 来源中文化；未知来源原样返回。 */
    val sourceLabel: String
        get() = when (source) {
            "issue" -> if (kind == "idea") "建议" else "功能"
            "qbank" -> "题库"
            "content" -> "内容"
            else -> source.orEmpty()
        }

    /** 仅月-日，从 created_at(yyyy-MM-dd...) 截取；不足 10 位时为空。 */
    val dateLabel: String
        get() = createdAt?.takeIf { it.length >= 10 }?.substring(5, 10).orEmpty()
}
