/*
 * Shows the verb conjugation feature: it picks one of three full views based on the conjugation
 * view model's current mode, and in browse mode it shows a two-tab segment that switches between a
 * conjugation table and drill settings. State comes from the conjugation view model's uiState,
 * collected so that every emission recomposes the screen. Pro status comes from a separate view
 * model and is forwarded into the conjugation view model. The selected tab is kept in the view
 * model's state rather than locally, so a tab click only changes the screen after setSelectedTab
 * updates that state.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing
import com.pelrefen.japanese.ui.theme.AppTypography
import org.koin.androidx.compose.koinViewModel

@Composable
fun ConjugationDrillScreen(
    level: String,
    navController: NavController,
    viewModel: ConjugationViewModel = koinViewModel(),
) {
    // Always resolved from Koin here, unlike the conjugation view model, which a caller may pass
    // in.
    val isProViewModel: IsProViewModel = koinViewModel()
    val uiState by viewModel.uiState.collectAsState()
    val isPro by isProViewModel.isPro.collectAsState()
    // Keyed on isPro, so the effect runs again and forwards the new value whenever pro status
    // changes. The effect runs after composition, so the first frame is composed before
    // setUserIsPro is called.
    LaunchedEffect(isPro) {
        viewModel.setUserIsPro(isPro)
    }

    // Each mode gets its own composable with the same three inputs, so a new mode needs its own
    // branch here.
    when (uiState.mode) {
        ConjugationMode.BROWSE -> ConjugationBrowseView(uiState, viewModel, navController)
        ConjugationMode.DRILL_RUNNING -> DrillRunningMode(uiState, viewModel, navController)
        ConjugationMode.RESULT -> ResultMode(uiState, viewModel, navController)
    }
}

// ── ConjugationBrowseView ───────────────────────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ConjugationBrowseView(
    state: ConjugationUiState,
    viewModel: ConjugationViewModel,
    navController: NavController,
) {
    // Scaffold padding is applied before verticalScroll, which keeps the scrolling area below the
    // top bar. The horizontal padding comes after the scroll, so content is inset inside the
    // scrolling region.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("動詞活用", style = AppTypography.titleMedium, color = AppColors.tabInactive) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        // The back button only pops the navigation back stack. It does not reset
                        // the view model's mode or tab.
                        Icon(Icons.Default.ArrowBack, contentDescription = "返回")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                ),
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = AppSpacing.base),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Segment: 表格 ｜ 挑戰設定
            TabRow(
                selectedTabIndex = state.selectedTab,
                modifier = Modifier.clip(RoundedCornerShape(AppRadius.sm)),
                containerColor = MaterialTheme.colorScheme.surface,
                contentColor = AppColors.primary,
            ) {
                // The indices 0 and 1 used by these tabs must match the branches of the when
                // below, or a tab would show the wrong content.
                Tab(
                    selected = state.selectedTab == 0,
                    onClick = { viewModel.setSelectedTab(0) },
                    text = { Text("表格", style = AppTypography.labelLarge, fontSize = 13.sp) },
                )
                Tab(
                    selected = state.selectedTab == 1,
                    onClick = { viewModel.setSelectedTab(1) },
                    text = { Text("挑戰設定", style = AppTypography.labelLarge, fontSize = 13.sp) },
                )
            }
            // Separates the tab row from the tab content by the base spacing unit.
            Spacer(Modifier.height(AppSpacing.base))

            // Tab content
            when (state.selectedTab) {
                // Any selectedTab value other than 0 or 1 matches no branch, so nothing is drawn
                // below the tabs.
                0 -> ConjugationTableTab(state, viewModel)
                1 -> DrillConfigTab(state, viewModel)
            }
        }
    }
}
