/*
 * Holds one ranked leaderboard row with weekly counts, streak, and a current-user flag.
 */
package com.pelrefen.japanese.ui.social

data class LeaderboardUiEntry(
    val userId: String,
    val displayName: String,
    val avatarUrl: String?,
    val weeklyWords: Int,
    val weeklyMinutes: Int,
    val streak: Int,
    val rank: Int,
    val isCurrentUser: Boolean
)
