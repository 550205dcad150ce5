/*
 * The leaderboard: a period switch (weekly, monthly, all time), the viewer's own rank, and the
 * ranked rows from LeaderboardViewModel. Signed-out users see a prompt instead of rows.
 */
package com.pelrefen.japanese.ui.social

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.pelrefen.japanese.ui.components.AvatarImage
import com.pelrefen.japanese.ui.navigation.Screen
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

/**
 * Draws the leaderboard from the view model's state: a tab per period on top, then a list whose
 * content depends on which state flag is set, with each row leading to that user's public profile.
 */
@Composable
fun LeaderboardScreen(
    navController: NavController,
    viewModel: LeaderboardViewModel = viewModel { LeaderboardViewModel() },
) {
    val uiState by viewModel.uiState.collectAsState()
    // A function object that wraps the view model, so each tab click ends in `switchPeriod` with
    // that tab's period.
    val onSelectPeriod: (LeaderboardPeriod) -> Unit = LeaderboardPeriodSwitcher(viewModel)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("排行榜", style = AppFont.heading) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The tab index is the enum ordinal, which matches the tab's position because the tabs
            // below are emitted in `entries` order.
            TabRow(selectedTabIndex = uiState.selectedPeriod.ordinal) {
                LeaderboardPeriod.entries.forEach { period ->
                    Tab(
                        selected = uiState.selectedPeriod == period,
                        onClick = { onSelectPeriod(period) },
                        text = { Text(period.label) },
                    )
                }
            }
            LazyColumn(
                contentPadding = PaddingValues(AppSpacing.base),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
            ) {
                // The branches are checked in order, so loading hides everything, even rows
                // already loaded. Login comes before errors, and rank and rows appear only when no
                // flag is set. For example, `isLoading` and `requiresLogin` both true shows only
                // the spinner.
                when {
                    uiState.isLoading -> item { CircularProgressIndicator(color = AppColors.primary) }
                    uiState.requiresLogin -> item {
                        Text("请先登录后查看排行榜", style = AppFont.body, color = AppColors.textSecondary)
                    }
                    uiState.errorMessage != null -> item {
                        Column {
                            Text(uiState.errorMessage ?: "", style = AppFont.body, color = AppColors.textSecondary)
                            // Retry builds a function object that calls `loadLeaderboard` on the
                            // same view model.
                            TextButton(onClick = LoadLeaderboardAction(viewModel)) { Text("重试") }
                        }
                    }
                    else -> {
                        item {
                            // Read into a local so the null check below also smart-casts it for
                            // the rank text.
                            val mine = uiState.myEntry
                            // The prompt shows when the board marks the user as missing or there
                            // is no entry. Otherwise `myRank` is used, falling back to the entry's
                            // own rank. With `myRank` null, `mine.rank` 7 and `weeklyWords` 42,
                            // this reads "第 7 名 · 42 词".
                            Text(
                                if (uiState.isMissingFromBoard || mine == null) "你还没有上榜，去学几个词吧"
                                else "我的排名：第 ${uiState.myRank ?: mine.rank} 名 · ${mine.weeklyWords} 词",
                                style = AppFont.titleMedium,
                            )
                        }
                        // Rows are keyed by `userId`, so a user may appear only once per list,
                        // because LazyColumn rejects duplicate keys.
                        items(uiState.entries, key = { it.userId }) { entry ->
                            LeaderboardRow(
                                entry = entry,
                                onClick = { navController.navigate(Screen.PublicProfile.createRoute(entry.userId)) },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * One ranked row: rank, avatar, name, weekly minutes with streak, and weekly words. The current
 * user's row is tinted.
 */
@Composable
private fun LeaderboardRow(entry: LeaderboardUiEntry, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (entry.isCurrentUser) AppColors.primaryLight else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(AppSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.md),
    ) {
        Text("${entry.rank}", style = AppFont.titleMedium, modifier = Modifier.width(32.dp))
        // The avatar is built only from the name and remote URL, with no local file and version 0.
        AvatarImage(name = entry.displayName, avatarUrl = entry.avatarUrl, localFilePath = null, localVersion = 0L, size = 36.dp)
        Column(Modifier.weight(1f)) {
            Text(entry.displayName, style = AppFont.body)
            Text("${entry.weeklyMinutes} 分钟 · 连续 ${entry.streak} 天", style = AppFont.caption, color = AppColors.textSecondary)
        }
        // Weekly words take the trailing slot, after the `weight(1f)` column has taken the
        // remaining width.
        Text("${entry.weeklyWords} 词", style = AppFont.titleMedium, color = AppColors.primary)
    }
}

/**
 * Passes a chosen leaderboard period on to the view model when invoked.
 */
private class LeaderboardPeriodSwitcher(
    private val viewModel: LeaderboardViewModel
) : (LeaderboardPeriod) -> Unit {
    /**
     * Forwards the tab's period unchanged.
     */
    override fun invoke(period: LeaderboardPeriod) {
        viewModel.switchPeriod(period)
    }
}

/**
 * Asks the view model to reload the leaderboard when invoked.
 */
private class LoadLeaderboardAction(
    private val viewModel: LeaderboardViewModel
) : () -> Unit {
    /**
     * Each call starts another load through the view model.
     */
    override fun invoke() {
        viewModel.loadLeaderboard()
    }
}
