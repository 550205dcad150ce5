/*
 * One leaderboard row from board(); rank defaults to 0, while the other missing fields stay null.
 */
package com.pelrefen.japanese.data.report

import com.google.gson.annotations.SerializedName

data class ReportBoardRow(
    val rank: Int = 0,
    @SerializedName("user_id") val userId: Int? = null,
    val name: String? = null,
    val accepted: Int? = null,
    val points: Int? = null,
)
