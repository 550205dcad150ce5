/*
 * The user's report totals from reports/summary; every field is null when the server leaves it out.
 */
package com.pelrefen.japanese.data.report

data class ReportSummary(
    val total: Int? = null,
    val points: Int? = null,
    val unread: Int? = null,
)
