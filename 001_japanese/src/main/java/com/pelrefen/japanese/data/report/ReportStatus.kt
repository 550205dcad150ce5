/*
 * Display text for a report's follow-up status: accepted, rejected, and anything else as pending.
 */
package com.pelrefen.japanese.data.report

object ReportStatus {
    /** An empty status, as given for a missing one, also reads as pending. */
    fun label(status: String): String = when (status) {
        "accepted" -> "已采纳"
        "rejected" -> "未采纳"
        else -> "待处理"
    }
}
