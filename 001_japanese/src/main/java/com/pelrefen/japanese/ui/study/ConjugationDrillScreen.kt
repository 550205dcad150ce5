/*
 * Two Pro-gated screens for verb-conjugation practice. The level picker loads learning progress
 * for every JLPT level once. It shows an all-levels button and one card per level, and passes
 * either an empty string or a level code to onStartDrill. The drill screen takes that value as
 * level and hands it to the view model. It reports study time when the screen stops or leaves
 * composition, and picks which sub-view to show from the fields of uiState.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.data.db.entity.readingIfDistinct
import com.pelrefen.japanese.domain.algorithm.ConjugationForm
import com.pelrefen.japanese.domain.algorithm.ConjugationResult
import com.pelrefen.japanese.domain.model.ProFeature
import com.pelrefen.japanese.ui.components.GradientButton
import com.pelrefen.japanese.ui.components.PracticePrimaryButton
import com.pelrefen.japanese.ui.components.PracticeQuestionCard
import com.pelrefen.japanese.ui.components.ProRequiredScreen
import com.pelrefen.japanese.ui.components.StudyProgressBar
import com.pelrefen.japanese.ui.components.practiceContentWidth
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing
import com.pelrefen.japanese.ui.theme.AppTypography

/** 按 JLPT 级别选择总览；drill 默认跨级，只有显式传 [level] 时收敛到单级 */
@Composable
fun ConjugationDrillLevelPickerScreen(
    navController: NavController,
    onStartDrill: (String) -> Unit,
) {
    // Pro status is observed as state, so the gate is checked again when it changes. The early
    // return means the progress state and its loading effect are only composed when the feature is
    // available.
    val isPro by AppContainer.instance.storeService.isPro.collectAsState()
    if (!ProFeature.CONJUGATION.isAvailable(isPro)) {
        ProRequiredScreen(onBack = { navController.popBackStack() })
        return
    }

    // Null means progress has not loaded yet. Until then every card shows the loading text and
    // zero progress.
    var progressMap by remember { mutableStateOf<Map<String, LevelLearningProgress>?>(null) }
    // Keyed on Unit, the load runs once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { progressMap = loadAllLevelLearningProgress(conjugationWords) }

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
                        Icons.AutoMirrored.Filled.ArrowBack,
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
    viewModel: ConjugationViewModel = viewModel { ConjugationViewModel() }
) {
    // The state is collected before the Pro gate, so it keeps being observed even while the gate
    // screen is shown.
    val uiState by viewModel.uiState.collectAsState()

    // Pro gate —— 未购买展示 ProRequiredScreen
    val isPro by AppContainer.instance.storeService.isPro.collectAsState()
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

// ---- merged from ConjugationDrillScreen.2.kt ----
/*
 * Renders one ConjugationResult as a single Compose row of three weighted columns, reading only
 * the result's form, kanji, kana and rule explanation, so the row holds no state of its own.
 */
// Draws one conjugation row: the form name and meaning on the left,
// the kanji and kana in the middle, and the rule explanation on the right.
@Composable
private fun ConjugationRow(result: ConjugationResult) {
    // Every child carries a weight, and 0.3, 0.4 and 0.3 add up to 1, so the columns split the
    // full width 30/40/30.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = AppSpacing.sm),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The form's display name sits above its meaning hint, in a smaller, muted style.
        Column(modifier = Modifier.weight(0.3f)) {
            Text(
                text = result.form.displayName,
                color = AppColors.primary,
                style = AppFont.caption.copy(fontWeight = FontWeight.SemiBold)
            )
            Text(
                text = result.form.meaningHint,
                color = AppColors.textPlaceholder,
                style = AppFont.badge
            )
        }

        Column(
            modifier = Modifier.weight(0.4f),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Kanji line is shown only when it differs from the kana reading
            val kanjiText = result.kanji?.takeIf { k -> k != result.kana }
            // For example, kanji "食べる" with kana "たべる" draws both lines, while a null kanji or a
            // kanji equal to the kana draws only the kana.
            if (kanjiText != null) {
                Text(
                    text = kanjiText,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = AppFont.jpBody.copy(fontWeight = FontWeight.Medium)
                )
            }
            // The dimmed color depends on result.kanji being non-null, not on whether the kanji
            // line was drawn, so a kanji equal to the kana still gives the muted kana.
            Text(
                text = result.kana,
                color = if (result.kanji != null)
                    MaterialTheme.colorScheme.onSurfaceVariant
                else
                    MaterialTheme.colorScheme.onSurface,
                style = AppFont.jpBody.copy(fontSize = 14.sp)
            )
        }

        // With maxLines 2 and an ellipsis, a long explanation is cut off, which keeps the row's
        // height bounded.
        Text(
            text = result.ruleExplanation,
            modifier = Modifier.weight(0.3f),
            color = AppColors.textPlaceholder,
            style = AppFont.badge,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
    }
}

// ---- merged from ConjugationDrillScreen.3.kt ----
/*
 * Composables for a verb-conjugation drill screen: a card that frames a mastery heat map, one
 * colored heat-map cell, and the drill settings tab. The card functions only supply the Card shell
 * and pass state and the view model unchanged to content helpers that fill each card. The settings
 * tab stacks two cards, spacing and a start button that calls viewModel::startDrill.
 */
@Composable
private fun ConjugationHeatMapCard(mastery: Map<String, Int>) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(AppRadius.sm),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        ConjugationHeatMapCardContent(mastery = mastery)
    }
}

@Composable
private fun HeatMapCell(label: String, level: Int, modifier: Modifier = Modifier) {
    // The level picks a background by bucket. 0 gives a faint translucent tint, and 1–2 and 3–4
    // each share one color. Any other value, including 5 and above or a negative number, falls to
    // the else color. For example, level 3 takes the 3..4 branch.
    val bgColor = when (level) {
        0    -> Color(0xFF9CA3AF).copy(alpha = 0.2f)
        in 1..2 -> Color(0xFFFCD34D)
        in 3..4 -> Color(0xFF3B82F6)
        else -> Color(0xFF22C55E)
    }
    // The text color uses the same buckets so the label contrasts with its background; 3–4 and the
    // else branch both use white.
    val textColor = when (level) {
        0    -> Color(0xFF9CA3AF)
        in 1..2 -> Color(0xFF78350F)
        in 3..4 -> Color.White
        else -> Color.White
    }
    // The caller's modifier comes first, so any width or weight it sets applies before the fixed
    // 36dp height, the clip and the background.
    Box(
        modifier = modifier.height(36.dp).clip(RoundedCornerShape(6.dp)).background(bgColor),
        contentAlignment = Alignment.Center,
    ) {
        // One line with an ellipsis keeps long labels from growing past the fixed cell height.
        Text(label, style = AppFont.badge, color = textColor, overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
}

@Composable
private fun DrillConfigTab(state: ConjugationUiState, viewModel: ConjugationViewModel) {
    // The cards, spacers and button are emitted with no wrapping container, so the caller's layout
    // arranges them.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(AppRadius.sm),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        drillConfigContent(state = state, viewModel = viewModel)
    }

    Spacer(Modifier.height(AppSpacing.md))

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(AppRadius.sm),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        drillConfigSecondContent(state = state, viewModel = viewModel)
    }

    Spacer(Modifier.height(AppSpacing.xl))

    // The button holds no state of its own and starts the drill with whatever settings the view
    // model already holds.
    GradientButton(
        text = "开始练习",
        onClick = viewModel::startDrill,
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(vertical = 14.dp),
        icon = Icons.Default.PlayArrow,
    )

    Spacer(Modifier.height(AppSpacing.xxl))
}

// ---- merged from ConjugationDrillScreen.4.kt ----
/*
 * Renders the conjugation drill's question and result screens, plus the option cards and stat
 * figures they are built from. Both screens wrap a Scaffold and hand the top bar and body to other
 * composables, passing along the UI state and view model. OptionButton works out its border and
 * fill from the answer-feedback flags, and those flags win over plain selection.
 */
@Composable
private fun DrillQuestionView(state: ConjugationUiState, viewModel: ConjugationViewModel) {
    // Nothing to show until a question is available
    val question = state.currentQuestion ?: return

    Scaffold(
        topBar = { drillQuestionViewLambda1(state, viewModel) }
    ) { padding ->
        DrillContent(padding, state, question, viewModel)
    }
}

@Composable
private fun OptionButton(
    text: String,
    isSelected: Boolean,
    isCorrect: Boolean?,
    isWrong: Boolean,
    enabled: Boolean,
    onClick: () -> Unit
) {
    // The branches are checked in order, so a correct answer wins over wrong, and wrong wins over
    // selected. If isCorrect is true and isWrong is also true, the border is success. A null
    // isCorrect falls through, just as false does.
    val borderColor = when {
        isCorrect == true -> AppColors.success
        isWrong -> AppColors.error
        isSelected -> AppColors.primary
        else -> MaterialTheme.colorScheme.outline.copy(alpha = 0.3f)
    }
    // Selection alone leaves the fill as surface, so only correct or wrong feedback tints the
    // background.
    val bgColor = when {
        isCorrect == true -> AppColors.rateGoodBg
        isWrong -> AppColors.rateAgainBg
        else -> MaterialTheme.colorScheme.surface
    }
    // Only a fully neutral option gets the thin 1dp border. Selected, correct or wrong options all
    // get 2dp.
    val borderWidth = if (!isSelected && isCorrect != true && !isWrong) 1.dp else 2.dp

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick),
        shape = RoundedCornerShape(AppRadius.sm),
        colors = CardDefaults.cardColors(containerColor = bgColor),
        border = BorderStroke(borderWidth, borderColor)
    ) {
        OptionButtonContent(text, isCorrect, isWrong)
    }
}

@Composable
private fun DrillResultView(state: ConjugationUiState, viewModel: ConjugationViewModel) {
    Scaffold(
        topBar = { DrillResultTopBar() }
    ) { padding ->
        DrillResultContent(state, viewModel, padding)
    }
}

@Composable
private fun StatItem(label: String, value: String, color: Color) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The value is shown above its label at 20sp bold in the caller's color, while the label
        // always uses the placeholder color.
        Text(value, style = AppFont.heading.copy(fontSize = 20.sp, fontWeight = FontWeight.Bold), color = color)
        Text(label, style = AppFont.badge, color = AppColors.textPlaceholder)
    }
}

// ---- merged from ConjugationDrillScreen.5.kt ----
/*
 * Renders the conjugation table of a ConjugationUiState as Compose card content, with one
 * ConjugationRow per entry in conjugationTable order, and thin dividers drawn only between rows.
 */
// Card content of the conjugation table: the heading, the rows and the dividers between them.
@Composable
private fun ConjugationTableCardContent(
    state: ConjugationUiState,
    columnScope: ColumnScope,
) {
    Column(modifier = Modifier.padding(AppSpacing.base)) {
        Text(text = "变形表", style = AppFont.heading, color = MaterialTheme.colorScheme.onSurface)
        // The spacer keeps the heading apart from the first row even when the table is empty.
        Spacer(Modifier.height(AppSpacing.sm))
        state.conjugationTable.forEach { result ->
            ConjugationRow(result = result)
            // An empty table never reaches last(), which would throw, because forEach runs no
            // iterations; for one row, no divider is drawn.
            if (result != state.conjugationTable.last()) {
                // The outline colour at 30% alpha keeps the divider faint beside the rows.
                HorizontalDivider(
                    thickness = 0.5.dp,
                    color     = MaterialTheme.colorScheme.outline.copy(alpha = 0.3f),
                )
            }
        }
    }
}

// ---- merged from ConjugationDrillScreen.6.kt ----
/*
 * Renders the conjugation mastery heat map as a grid of four cells per row, one cell per
 * conjugation form in declaration order, plus small text labels for a drill filter and a form.
 * Mastery levels are looked up by each form's raw value.
 */
/** 掌握度热力图卡片内容 */
@Composable
private fun ColumnScope.ConjugationHeatMapCardContent(mastery: Map<String, Int>) {
    Column(modifier = Modifier.padding(AppSpacing.base)) {
        Text("掌握度", style = AppFont.heading, color = MaterialTheme.colorScheme.onSurface)
        Spacer(Modifier.height(AppSpacing.sm))
        val forms = ConjugationForm.entries
        val cols = 4
        // 行数向上取整
        val rows = (forms.size + cols - 1) / cols
        // For example, 10 forms give (10 + 3) / 4 = 3 rows, and the last row holds 2 cells and 2
        // spacers.
        for (row in 0 until rows) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.xs),
                verticalAlignment = Alignment.Top
            ) {
                for (col in 0 until cols) {
                    val idx = row * cols + col
                    // Slots past the last form get equally weighted spacers, so cells in a short
                    // last row keep the same width as full rows.
                    if (idx < forms.size) {
                        val form = forms[idx]
                        // A form with no entry in the map shows level 0.
                        val level = mastery[form.rawValue] ?: 0
                        // The label is the raw value with every "形" character removed.
                        HeatMapCell(
                            label = form.rawValue.replace("形", ""),
                            level = level,
                            modifier = Modifier.weight(1f)
                        )
                    } else {
                        // 空占位对齐
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
            // Gaps go only between rows, not after the last one.
            if (row < rows - 1) Spacer(Modifier.height(AppSpacing.xs))
        }
    }
}

@Composable
private fun DrillFilterLabel(filter: DrillFormFilter) {
    Text(filter.label)
}

@Composable
private fun DrillFormLabel(form: ConjugationForm) {
    // Uses displayName in badge style, unlike the heat map, which labels by rawValue.
    Text(
        form.displayName,
        style = AppFont.badge
    )
}

// ---- merged from ConjugationDrillScreen.7.kt ----
/*
 * Renders the conjugation drill's range settings from a ConjugationUiState and sends chip taps to
 * the ConjugationViewModel. A row of chips lets the user pick one DrillFormFilter, and a wrapping
 * grid of per-form chips appears only when CUSTOM is chosen. The chips keep no selection of their
 * own: each highlight is read from state, so a tap shows only after the view model publishes new
 * state and this content recomposes.
 */
@Composable
private fun ColumnScope.drillConfigContent(
    state: ConjugationUiState,
    viewModel: ConjugationViewModel
) {
    // The padding goes on an inner Column, so it applies to this block only and not to the
    // caller's ColumnScope.
    Column(modifier = Modifier.padding(AppSpacing.base)) {
        Text(
            text = "变形范围",
            style = AppFont.heading,
            color = MaterialTheme.colorScheme.onSurface
        )
        Spacer(Modifier.height(AppSpacing.sm))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)
        ) {
            // One chip is drawn per filter in declaration order, and at most one is highlighted
            // because selection is an equality test against state.formFilter.
            DrillFormFilter.entries.forEach { filter ->
                FilterChip(
                    selected = state.formFilter == filter,
                    onClick = { viewModel.setFormFilter(filter) },
                    label = { DrillFilterLabel(filter) },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = AppColors.primary,
                        selectedLabelColor = androidx.compose.ui.graphics.Color.White
                    )
                )
            }
        }

        // The per-form picker exists only under CUSTOM, and switching to another filter removes it
        // from the layout.
        if (state.formFilter == DrillFormFilter.CUSTOM) {
            Spacer(Modifier.height(AppSpacing.sm))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.xs),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.xs)
            ) {
                // A form is highlighted when it is a member of state.selectedForms, so repeated
                // taps flip it through toggleSelectedForm.
                ConjugationForm.drillForms.forEach { form ->
                    FilterChip(
                        selected = form in state.selectedForms,
                        onClick = { viewModel.toggleSelectedForm(form) },
                        label = { DrillFormLabel(form) },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = AppColors.primary.copy(alpha = 0.8f),
                            selectedLabelColor = androidx.compose.ui.graphics.Color.White
                        )
                    )
                }
            }
        }
    }
}

// ---- merged from ConjugationDrillScreen.8.kt ----
/*
 * Private composables that draw pieces of the conjugation drill screen from a ConjugationUiState:
 * a question counter, a stop button, a color-coded accuracy percentage and a feedback row for the
 * answered question. Each reads state fields directly and keeps no state of its own; only the stop
 * button reaches back to ConjugationViewModel.
 */
@Composable
private fun DrillProgressText(state: ConjugationUiState) {
    // The index is zero-based, so it is shown plus one: index 0 of 10 questions reads "1 / 10".
    Text(
        text = "${state.currentDrillIndex + 1} / ${state.drillQuestions.size}",
        style = AppFont.heading
    )
}

@Composable
private fun DrillStopButton(viewModel: ConjugationViewModel) {
    // Stopping is left entirely to the view model; nothing here changes state.
    IconButton(onClick = { viewModel.stopDrill() }) {
        Icon(Icons.Default.Close, contentDescription = null)
    }
}

@Composable
private fun RowScope.DrillAccuracyText(state: ConjugationUiState) {
    // drillAccuracy is read as a fraction and truncated, not rounded: 0.687 becomes 68.7 and shows
    // "68%".
    val accuracyText = "${(state.drillAccuracy * 100).toInt()}%"
    // The threshold uses the raw fraction, so exactly 0.7 shows green while 0.699 shows "69%" in
    // red.
    val color =
        if (state.drillAccuracy >= 0.7) AppColors.success else AppColors.error
    Text(
        text = accuracyText,
        modifier = Modifier.padding(end = AppSpacing.base),
        color = color,
        style = AppFont.caption
    )
}

// Initial offset for the feedback card: half of its full size.
private val feedbackSlideOffset: (Int) -> Int = { it / 2 }

@Composable
private fun ColumnScope.DrillFeedbackRow(
    state: ConjugationUiState,
    question: DrillQuestion
) {
    // isAnswerCorrect is nullable; comparing with true makes null take the wrong-answer icon, tint
    // and text.
    val icon =
        if (state.isAnswerCorrect == true) Icons.Default.CheckCircle else Icons.Default.Cancel
    val tint =
        if (state.isAnswerCorrect == true) AppColors.success else AppColors.error

    Row(
        modifier = Modifier.fillMaxWidth().padding(AppSpacing.md),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            icon, null,
            modifier = Modifier.size(20.dp),
            tint = tint
        )
        Spacer(Modifier.width(AppSpacing.sm))
        Column {
            // A wrong or null result shows the expected answer instead of the short "correct"
            // label.
            Text(
                text = if (state.isAnswerCorrect == true) "正确" else "正确答案: ${question.correctAnswer}",
                color = MaterialTheme.colorScheme.onSurface,
                style = AppFont.body.copy(fontWeight = FontWeight.SemiBold)
            )
            // The rule explanation is shown whether or not the answer was right.
            Text(
                question.ruleExplanation,
                color = AppColors.textSecondary,
                style = AppFont.caption
            )
        }
    }
}

// ---- merged from ConjugationDrillScreen.9.kt ----
/*
 * Lays out the body of one conjugation drill card as a centred, full-width column: the word's
 * heading, its kana line when it differs, the meaning, and a pill naming the form to pick. All
 * text comes from the question, and the caller's ColumnScope only hosts it.
 */
// Card content for a single drill question: the kanji or kana heading, the
// reading when it differs, the meaning and the prompt naming the target form.
@Composable
private fun ColumnScope.DrillQuestionColumnContent(question: DrillQuestion) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The heading falls back to kana when kanji is null, so a kana-only word still gets a
        // title.
        Text(
            text = question.word.kanji ?: question.word.kana,
            color = MaterialTheme.colorScheme.onSurface,
            style = AppFont.jpTitle,
        )
        // The null check only decides whether the second line appears, and that line shows
        // word.kana rather than the returned value.
        val reading = question.word.readingIfDistinct
        if (reading != null) {
            // The spacer sits inside the branch, so no gap is left when the kana line is skipped.
            Spacer(Modifier.height(AppSpacing.xs))
            Text(
                text = question.word.kana,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = AppFont.jpKana.copy(fontSize = 16.sp),
            )
        }
        Spacer(Modifier.height(AppSpacing.sm))
        Text(
            text = question.word.primaryMeaning,
            color = AppColors.textSecondary,
            style = AppFont.body,
        )
        Spacer(Modifier.height(AppSpacing.base))
        // Clip comes before background so the fill follows the rounded shape, and padding comes
        // after it so the pill's colour surrounds the text.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(AppRadius.full))
                .background(AppColors.primaryLight)
                .padding(horizontal = AppSpacing.base, vertical = AppSpacing.xs),
        ) {
            // The prompt joins a fixed Chinese "please choose" prefix with the target form's
            // display name.
            Text(
                text = "请选择 ${question.targetForm.displayName}",
                color = AppColors.primaryText,
                style = AppFont.caption.copy(fontWeight = FontWeight.SemiBold),
            )
        }
    }
}

// ---- merged from ConjugationDrillScreen.10.kt ----
/*
 * Builds two parts of a conjugation drill screen in Compose. One is the view shown after an
 * answer: a feedback card, then a button that moves on. The other is a top app bar. Both only read
 * ConjugationUiState. The view model is reached only through the button click and the bar's
 * navigation icon helper.
 */
/**
 * The question and animatedVisibilityScope parameters are accepted here, but only question is
 * passed on, to the card content.
 */
@Composable
private fun drillQuestionViewLambda2003(
    state: ConjugationUiState,
    viewModel: ConjugationViewModel,
    question: DrillQuestion,
    animatedVisibilityScope: AnimatedVisibilityScope,
) {

    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Feedback card is tinted by whether the last answer was correct
        val isCorrect = state.isAnswerCorrect == true
        // Because the check is == true, a null isAnswerCorrect is treated like a wrong answer and
        // gets the rateAgainBg tint.
        val bgColor = if (isCorrect) AppColors.rateGoodBg else AppColors.rateAgainBg
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(AppRadius.sm),
            colors = CardDefaults.cardColors(containerColor = bgColor),
        ) {
            // The card content runs in the card's ColumnScope, so this passes that scope on to the
            // helper.
            DrillFeedbackRow(state, question)
        }

        Spacer(Modifier.height(AppSpacing.md))

        // With 5 questions, index 3 shows the next-question label and index 4 shows the results
        // label. With no questions, size - 1 is -1, so the results label shows. The remember keeps
        // one click lambda until viewModel changes.
        PracticePrimaryButton(
            text = if (state.currentDrillIndex < state.drillQuestions.size - 1) "下一题" else "查看结果",
            onClick = remember(viewModel) { { viewModel.advanceToNext() } },
        )
    }
}

/**
 * The opt-in is needed because TopAppBar is experimental Material 3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun drillQuestionViewLambda1(state: ConjugationUiState, viewModel: ConjugationViewModel): Unit {
    TopAppBar(
        title = { DrillProgressText(state) },
        navigationIcon = {
            DrillStopButton(viewModel)
        },
        actions = {
            DrillAccuracyText(state)
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.background,
        ),
    )
}

// ---- merged from ConjugationDrillScreen.11.kt ----
/*
 * Shows one multiple-choice conjugation drill question in a centred, width-limited column, reading
 * everything from ConjugationUiState and sending option taps to ConjugationViewModel.submitAnswer.
 * Setting state.userAnswer drives the rest: the options lock and show correctness, and the
 * drillVisibleContent area animates in at the bottom.
 */
// Lays out the drill question screen: progress bar, question card, answer
// options and the area revealed once an answer has been given.
@Composable
private fun DrillContent(
    padding: PaddingValues,
    state: ConjugationUiState,
    question: DrillQuestion,
    viewModel: ConjugationViewModel,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding),
        contentAlignment = Alignment.TopCenter,
    ) {
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .practiceContentWidth()
                .padding(horizontal = AppSpacing.base),
        ) {
            StudyProgressBar(progress = state.drillProgress)
            Spacer(Modifier.height(AppSpacing.lg))
            PracticeQuestionCard {
                DrillQuestionColumnContent(question)
            }
            Spacer(Modifier.height(AppSpacing.xl))

            Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                // Every option reads the same userAnswer, so one answer disables all of them, and
                // submitAnswer cannot be reached again from here for this question.
                question.options.forEach { option ->
                    val isAnswered = state.userAnswer != null
                    // isCorrect stays null before an answer, so no option is marked; afterwards
                    // only the option equal to correctAnswer gets true. isWrong is true only for
                    // the chosen option, and only when isAnswerCorrect is explicitly false.
                    OptionButton(
                        text = option,
                        isSelected = state.userAnswer == option,
                        isCorrect = if (isAnswered) option == question.correctAnswer else null,
                        isWrong = state.userAnswer == option && state.isAnswerCorrect == false,
                        enabled = !isAnswered,
                        onClick = { viewModel.submitAnswer(option) },
                    )
                }
            }

            // In the fillMaxHeight column this spacer takes all leftover height, which pushes the
            // revealed area to the bottom of the screen.
            Spacer(Modifier.weight(1f))

            // It fades in and slides in together over 200 ms; drillSlideOffset receives the
            // content's full height and returns the starting offset.
            AnimatedVisibility(
                visible = state.userAnswer != null,
                enter = fadeIn(animationSpec = tween(200)) +
                    slideInVertically(
                        animationSpec = tween(200),
                        initialOffsetY = { feedbackSlideOffset(it) },
                    ),
            ) {
                // Passing this hands the AnimatedVisibility scope on to drillVisibleContent.
                drillQuestionViewLambda2003(
                    state = state,
                    viewModel = viewModel,
                    question = question,
                    animatedVisibilityScope = this,
                )
            }

            // This keeps a fixed gap below the revealed area, even when the weighted spacer above
            // has collapsed to nothing.
            Spacer(Modifier.height(AppSpacing.base))
        }
    }
}

// ---- merged from ConjugationDrillScreen.12.kt ----
/*
 * Renders the inside of one answer option in the conjugation drill as a full-width row, with the
 * answer text at the start and an optional marking icon at the end. It extends ColumnScope, so
 * callers must invoke it from within a column-style scope, and they pass in the marking flags.
 */
// Content of one option button: a row that shows the answer text with a check or cross icon
// when the answer is marked correct or wrong.
@Composable
private fun ColumnScope.OptionButtonContent(
    text: String,
    isCorrect: Boolean?,
    isWrong: Boolean,
) {
    // SpaceBetween pushes the icon to the far end of the row; when no icon is drawn, the text
    // simply sits at the start.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppSpacing.base, vertical = AppSpacing.md),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Copying jpBody keeps the theme's other text settings and only overrides the size to
        // 18sp.
        Text(
            text = text,
            style = AppFont.jpBody.copy(fontSize = 18.sp),
            color = MaterialTheme.colorScheme.onSurface,
        )
        // There is no else branch, so with isCorrect null or false and isWrong false the row shows
        // text only.
        when {
            // Comparing the nullable flag with true treats null like false. This branch is checked
            // first, so if isCorrect is true and isWrong is also true, only the check icon
            // appears.
            isCorrect == true -> Icon(
                Icons.Filled.CheckCircle,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = AppColors.success,
            )

            // A null contentDescription marks both icons as decorative, so accessibility services
            // announce only the text.
            isWrong -> Icon(
                Icons.Filled.Cancel,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = AppColors.error,
            )
        }
    }
}

// ---- merged from ConjugationDrillScreen.13.kt ----
/*
 * Renders the end-of-drill summary from a ConjugationUiState snapshot, reading only its drill
 * accuracy, correct and incorrect counts, duration text, question list and form mastery. The
 * accuracy fraction is turned into a whole percentage once, and that one value drives both the
 * ring colour and the centred label. The layout stacks the ring, a four-column stat row, the
 * mastery heat map and two full-width buttons in one vertically scrolling column. The only call
 * back into ConjugationViewModel is restartDrill, made from the button click handlers.
 */
// Result page shown after a drill ends: accuracy ring, stat row, heat map and action buttons.
@Composable
private fun DrillResultContent(state: ConjugationUiState, viewModel: ConjugationViewModel, padding: PaddingValues) {
    // The Scaffold's inner padding is applied before verticalScroll so the scrolling area stays
    // inside it, while the horizontal padding after the scroll indents the content within the
    // scrolled area.
    Box(Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = AppSpacing.base),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(AppSpacing.xl))

            // drillAccuracy is read as a fraction, and toInt truncates rather than rounds, so
            // 0.796 becomes 79, not 80, and falls into the warning band below.
            val accuracy = (state.drillAccuracy * 100).toInt()
            // Ring colour steps down from success to warning to error as accuracy drops.
            val ringColor = when {
                accuracy >= 80 -> AppColors.success
                accuracy >= 60 -> AppColors.warning
                else -> AppColors.error
            }

            Box(
                modifier = Modifier.size(120.dp),
                contentAlignment = Alignment.Center
            ) {
                // The arc uses the raw fraction, not the truncated percentage, so 0.796 draws
                // 79.6% of the circle beside a label reading 79%.
                CircularProgressIndicator(
                    progress = { state.drillAccuracy.toFloat() },
                    modifier = Modifier.fillMaxSize(),
                    color = ringColor,
                    strokeWidth = 8.dp,
                    trackColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.15f)
                )
                // The label column sits centred on top of the ring inside the 120 dp Box, so its
                // text must fit within the ring's inner space.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        "$accuracy%",
                        color = ringColor,
                        style = AppFont.title.copy(fontSize = 28.sp)
                    )
                    Text(
                        "正确率",
                        color = AppColors.textPlaceholder,
                        style = AppFont.badge
                    )
                }
            }

            Spacer(Modifier.height(AppSpacing.xl))

            // The four cells get equal gaps. The total comes from the question list size rather
            // than correct plus incorrect, so the shown figures are independent values.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly
            ) {
                StatItem("正确", state.drillCorrectCount.toString(), AppColors.success)
                StatItem("错误", state.drillIncorrectCount.toString(), AppColors.error)
                StatItem("用时", state.drillDurationText, AppColors.primary)
                StatItem("总题", state.drillQuestions.size.toString(), AppColors.textSecondary)
            }

            Spacer(Modifier.height(AppSpacing.xl))

            // formMastery is passed through unchanged, and the card alone decides how to draw it.
            ConjugationHeatMapCard(state.formMastery)

            Spacer(Modifier.height(AppSpacing.xl))

            // Primary action: its click calls restartDrill on the view model.
            GradientButton(
                text = "再来一轮",
                onClick = { viewModel.restartDrill() },
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(vertical = 14.dp),
                icon = Icons.Default.Refresh
            )

            Spacer(Modifier.height(AppSpacing.sm))

            OutlinedButton(
                onClick = { viewModel.stopDrill() },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(AppRadius.full),
                border = BorderStroke(1.dp, AppColors.primary),
                contentPadding = PaddingValues(vertical = 14.dp)
            ) {
                Text("返回", color = AppColors.primary)
            }

            // Extra bottom space lets the last button scroll clear of the screen edge.
            Spacer(Modifier.height(AppSpacing.xxl))
        }
    }
}

// ---- merged from ConjugationDrillScreenKt.2.kt ----
/*
 * Draws the navigation header for one word in a conjugation drill: a back button, the word itself
 * and a forward button spread across a full-width row. The buttons only ask the view model to
 * move, and their enabled state comes from where currentWord sits in state.words. The caller must
 * pass a currentWord taken from that same list, because the lookup matches by equality.
 */
// Content of the conjugation table tab: the previous and next word buttons
// around the current word's kanji, kana and primary meaning.
@Composable
private fun ColumnScope.ConjugationTableContent(
    viewModel: ConjugationViewModel,
    state: ConjugationUiState,
    currentWord: Word
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(AppSpacing.base),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        IconButton(
            onClick = { viewModel.previousWord() },
            enabled = state.words.indexOf(currentWord) > 0
        ) {
            Icon(Icons.Default.ArrowBack, contentDescription = "Previous")
        }
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = currentWord.kanji ?: currentWord.kana,
                style = AppFont.jpTitle.copy(fontSize = 32.sp),
                color = MaterialTheme.colorScheme.onSurface
            )
            // The smaller kana line appears only when readingIfDistinct is non-null. Otherwise the
            // title stands alone above the meaning.
            if (currentWord.readingIfDistinct != null) {
                Text(
                    text = currentWord.kana,
                    style = AppFont.jpKana.copy(fontSize = 16.sp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Text(
                text = currentWord.primaryMeaning,
                style = AppFont.body,
                color = AppColors.textSecondary
            )
        }
        IconButton(
            onClick = { viewModel.nextWord() },
            enabled = state.words.indexOf(currentWord) < state.words.lastIndex
        ) {
            Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = "Next")
        }
    }
}

// ---- merged from ConjugationDrillScreenKt.3.kt ----
/*
 * Renders the drill's question-count picker: a heading, then four equal-width badges for 5, 10, 15
 * and 20 questions. The highlighted badge is derived from state.questionCount on each
 * recomposition, and a tap calls viewModel.setQuestionCount, so a new selection appears only after
 * the view model publishes updated state.
 */
// Drill configuration content: the question-count heading and a row of
// selectable count badges.
@Composable
private fun drillConfigSecondContent(
    state: ConjugationUiState,
    viewModel: ConjugationViewModel,
) {
    // Question count selection
    Column(modifier = Modifier.padding(AppSpacing.base)) {
        Text(
            text = "题目数量",
            style = AppFont.heading,
            color = MaterialTheme.colorScheme.onSurface,
        )
        Spacer(Modifier.height(AppSpacing.sm))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // If questionCount holds a value not in this list, no badge is highlighted; for
            // example, 12 leaves all four on surfaceVariant.
            listOf(5, 10, 15, 20).forEach { count ->
                val selected = state.questionCount == count
                // Keying remember on viewModel and count keeps the same lambda instance across
                // recompositions, so clickable receives an equal onClick; a different view model
                // or count rebuilds it.
                val onClick = remember(viewModel, count) { { viewModel.setQuestionCount(count) } }
                // weight(1f) splits the row width equally among the four badges after the sm gaps.
                // clip comes before background so the fill follows the rounded corners, and
                // clickable comes before padding so the whole padded badge responds to taps.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(AppRadius.xs))
                        .background(if (selected) AppColors.primary else MaterialTheme.colorScheme.surfaceVariant)
                        .clickable(onClick = onClick)
                        .padding(vertical = AppSpacing.sm),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            text = count.toString(),
                            style = AppFont.heading,
                            color = if (selected) Color.White else MaterialTheme.colorScheme.onSurface,
                        )
                        // On a selected badge, this unit label is dimmed to 80% white so the
                        // number stands out.
                        Text(
                            text = "题",
                            style = AppFont.badge,
                            color = if (selected) Color.White.copy(alpha = 0.8f) else AppColors.textPlaceholder,
                        )
                    }
                }
            }
        }
    }
}

// Top bar of the drill result page.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DrillResultTopBar() {
    TopAppBar(
        title = { Text("练习结果", style = AppFont.heading) },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.background,
        ),
    )
}

// Table tab: the word header with previous/next buttons, the conjugation table of the current
// word and the mastery heat map.
@Composable
private fun ConjugationTableTab(state: ConjugationUiState, viewModel: ConjugationViewModel) {
    val currentWord = state.currentWord ?: return
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(AppRadius.sm),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        ConjugationTableContent(viewModel, state, currentWord)
    }
    Spacer(Modifier.height(AppSpacing.md))
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(AppRadius.sm),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        ConjugationTableCardContent(state, this)
    }
    Spacer(Modifier.height(AppSpacing.md))
    ConjugationHeatMapCard(state.formMastery)
    Spacer(Modifier.height(AppSpacing.xxl))
}

// ---- copied from ConjugationDrillScreenKt.kt (an Android/Koin variant left out of the build) ----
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

// One level card of the picker: level, progress text and bar; a level not started yet is dimmed.
@Composable
private fun LevelPickerCard(
    level: String,
    subtext: String,
    progress: Float,
    deactivated: Boolean,
    onClick: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(AppRadius.sm),
        colors = CardDefaults.cardColors(
            containerColor = if (deactivated) MaterialTheme.colorScheme.surfaceVariant else MaterialTheme.colorScheme.surface,
        ),
    ) {
        Column(Modifier.fillMaxWidth().padding(AppSpacing.base)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(level, style = AppFont.heading, color = AppColors.jlptColor(level), modifier = Modifier.weight(1f))
                Text(subtext, style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Spacer(Modifier.height(AppSpacing.sm))
            LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth(), color = AppColors.primary)
        }
    }
}
