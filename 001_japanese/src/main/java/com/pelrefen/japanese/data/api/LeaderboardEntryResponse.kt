/*
 * One leaderboard row: a user's weekly words, minutes, streak and rank.
 */
package com.pelrefen.japanese.data.api

data class LeaderboardEntryResponse(
    val id: String,
    val display_name: String,
    val avatar_url: String?,
    val weekly_words: Int,
    val weekly_minutes: Int,
    val streak: Int,
    val rank: Int
) {
    /**
     * These getters only read the snake_case fields and hold no state of their own.
     */
    val displayName: String get() = display_name
    val avatarUrl: String? get() = avatar_url
    val weeklyWords: Int get() = weekly_words
    val weeklyMinutes: Int get() = weekly_minutes
}
