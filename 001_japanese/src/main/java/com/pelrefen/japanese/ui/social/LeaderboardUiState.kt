/*
 * Snapshot of the leaderboard screen: chosen period, ranked rows, the viewer's rank and row, and
 * status flags.
 */
package com.pelrefen.japanese.ui.social

data class LeaderboardUiState(
    val selectedPeriod: LeaderboardPeriod = LeaderboardPeriod.WEEKLY,
    val entries: List<LeaderboardUiEntry> = emptyList(),
    val myRank: Int? = null,
    val myEntry: LeaderboardUiEntry? = null,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val requiresLogin: Boolean = false
) {
    /**
     * Marks a settled, logged-in result where the viewer has no rank, as distinct from loading,
     * failure or login prompts.
     */
    val isMissingFromBoard: Boolean
        get() = !requiresLogin && !isLoading && errorMessage == null && myRank == null
}
