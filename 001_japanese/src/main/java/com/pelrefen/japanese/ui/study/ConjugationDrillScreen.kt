/*
 * Two Pro-gated screens for verb-conjugation practice. The level picker loads learning progress
 * for every JLPT level once. It shows an all-levels button and one card per level, and passes
 * either an empty string or a level code to onStartDrill. The drill screen takes that value as
 * level and hands it to the view model. It reports study time when the screen stops or leaves
 * composition, and picks which sub-view to show from the fields of uiState.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.domain.model.ProFeature
import com.pelrefen.japanese.ui.components.GradientButton
import com.pelrefen.japanese.ui.components.ProRequiredScreen
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

/** 按 JLPT 级别选择总览；drill 默认跨级，只有显式传 [level] 时收敛到单级 */
@Composable
fun ConjugationDrillLevelPickerScreen(
    navController: NavController,
    onStartDrill: (String) -> Unit,
) {
    // Pro status is observed as state, so the gate is checked again when it changes. The early
    // return means the progress state and its loading effect are only composed when the feature is
    // available.
    val isPro by AppContainer.instance.storeService.isPro().collectAsState()
    if (!ProFeature.CONJUGATION.isAvailable(isPro)) {
        ProRequiredScreen(onBack = { navController.popBackStack() })
        return
    }

    val context = LocalContext.current
    // Null means progress has not loaded yet. Until then every card shows the loading text and
    // zero progress.
    var progressMap by remember { mutableStateOf<Map<String, LevelLearningProgress>?>(null) }
    // Keyed on Unit, the load runs once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { progressMap = loadAllLevelLearningProgress(context, conjugationWords) }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(AppSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
    ) {
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = { navController.popBackStack() }) {
                    Icon(
                        LucideIcons.ArrowLeft,
                        "返回",
                        modifier = Modifier.size(AppSpacing.xxl),
                        tint = MaterialTheme.colorScheme.onSurface,
                    )
                }
                Text(
                    "动词变形",
                    style = AppFont.heading,
                    color = MaterialTheme.colorScheme.onSurface,
                    modifier = Modifier.padding(start = AppSpacing.xs),
                )
            }
        }
        item {
            Text(
                "Step 01 / 2",
                style = AppFont.caption,
                color = AppColors.primary,
                modifier = Modifier.padding(top = AppSpacing.xs),
            )
        }
        item {
            Text(
                "选择要练习的级别",
                style = AppFont.heading,
                color = MaterialTheme.colorScheme.onSurface,
            )
        }
        item {
            // An empty string starts the cross-level drill, as opposed to a single level code.
            GradientButton("所有级别", onClick = { onStartDrill("") })
        }
        items(listOf("N5", "N4", "N3", "N2", "N1")) { level ->
            val lp = progressMap?.get(level)
            // Progress is inProgress capped at total, divided by total. For example, 3 of 12 gives
            // 0.25, and 15 of 12 is capped at 12, giving 1.0. The card is deactivated only once
            // progress has loaded and hasStarted is false. While lp is null, the comparison is
            // false, so cards stay active during loading.
            LevelPickerCard(
                level = level,
                subtext = lp?.let { "掌握 ${it.mastered}/${it.total}" } ?: "加载中…",
                progress = lp?.let { Math.min(it.inProgress, it.total).toFloat() / it.total } ?: 0f,
                deactivated = lp?.hasStarted == false,
                onClick = { onStartDrill(level) },
            )
        }
    }
}

/** 动词变形练习：本级浏览 → 起始问题 → 答案 → 结算 */
@Composable
fun ConjugationDrillScreen(
    level: String,
    navController: NavController,
    viewModel: ConjugationViewModel = viewModel { createConjugationViewModel(this) }
) {
    // The state is collected before the Pro gate, so it keeps being observed even while the gate
    // screen is shown.
    val uiState by viewModel.uiState.collectAsState()

    // Pro gate —— 未购买展示 ProRequiredScreen
    val isPro by AppContainer.instance.storeService.isPro().collectAsState()
    // This returns before initWithLevel and the study-time effects, so a non-Pro user never starts
    // a session or reports time.
    if (!ProFeature.CONJUGATION.isAvailable(isPro)) {
        ProRequiredScreen(onBack = { navController.popBackStack() })
        return
    }

    // level 可为空字符串（drill 全级模式）
    LaunchedEffect(level) {
        // Keyed on level, a new level value makes the view model initialize again.
        viewModel.initWithLevel(level)
    }

    // 学习耗时：Screen 层上报 —— onStop + onDispose
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) { viewModel.flushStudyTime() }
    DisposableEffect(Unit) { onDispose { viewModel.flushStudyTime() } }

    when {
        uiState.isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = AppColors.primary) }
        uiState.words.isEmpty() -> {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("该级别暂无动词", color = MaterialTheme.colorScheme.onSurfaceVariant, style = AppFont.heading)
                    Spacer(Modifier.height(AppSpacing.base))
                    GradientButton(text = "返回", onClick = { navController.popBackStack() })
                }
            }
        }
        uiState.isDrillCompleted -> DrillResultView(uiState, viewModel)
        uiState.isDrilling -> DrillQuestionView(uiState, viewModel)
        else -> ConjugationBrowseView(uiState, viewModel, navController)
    }
}
