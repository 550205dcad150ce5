/*
 * Ranked leaderboard rows plus the caller's own rank and row, either of which may be null.
 */
package com.pelrefen.japanese.data.api

data class LeaderboardResponse(
    val entries: List<LeaderboardEntryResponse>,
    val my_rank: Int?,
    val my_entry: LeaderboardEntryResponse? = null
) {
    val myRank: Int? get() = my_rank
    val myEntry: LeaderboardEntryResponse? get() = my_entry
}
