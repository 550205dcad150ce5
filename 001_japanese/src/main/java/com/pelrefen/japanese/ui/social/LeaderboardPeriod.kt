/*
 * Lists the leaderboard time ranges.
 */
package com.pelrefen.japanese.ui.social

/**
 * apiValue is the string sent in requests; label is the on-screen text.
 */
enum class LeaderboardPeriod(val apiValue: String, val label: String) {
    WEEKLY("weekly", "本周"),
    MONTHLY("monthly", "本月"),
    ALL_TIME("all_time", "全部")
}
