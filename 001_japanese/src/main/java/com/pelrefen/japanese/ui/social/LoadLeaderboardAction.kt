/*
 * Asks the view model to reload the leaderboard when invoked.
 */
package com.pelrefen.japanese.ui.social

private class LoadLeaderboardAction(
    private val viewModel: LeaderboardViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.loadLeaderboard()
    }
}
