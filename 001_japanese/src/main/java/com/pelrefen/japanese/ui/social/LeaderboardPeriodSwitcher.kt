/*
 * Passes a chosen leaderboard period on to the view model when invoked.
 */
package com.pelrefen.japanese.ui.social

private class LeaderboardPeriodSwitcher(
    private val viewModel: LeaderboardViewModel
) : (LeaderboardPeriod) -> Unit {
    override fun invoke(period: LeaderboardPeriod) {
        viewModel.switchPeriod(period)
    }
}
