/*
 * Leaderboard response from board(days); both fields are null when absent from the JSON.
 */
package com.pelrefen.japanese.data.report

data class ReportBoard(
    val days: Int? = null,
    val items: List<ReportBoardRow>? = null,
)
