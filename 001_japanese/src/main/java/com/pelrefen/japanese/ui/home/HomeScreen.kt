/*
 * The home screen, built from HomeViewModel's state and the home parts. Top to bottom: the search
 * row (search, screenshot OCR, check-in, announcements), the level line, today's plan with its start
 * button and plan dialog, the summary line, the streak-revival banner, the recovery and fading-word
 * cards, the other-level prompt, daily tasks, missions, the daily trap puzzle, quick entries and the
 * practice entry. Counts refresh whenever the screen resumes or a study setting changes.
 */
package com.pelrefen.japanese.ui.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController

import com.pelrefen.japanese.LocalAppContainer
import com.pelrefen.japanese.domain.model.JLPTLevel
import com.pelrefen.japanese.domain.model.LearningMode
import com.pelrefen.japanese.platform.AppLog
import com.pelrefen.japanese.service.AppTourStep
import com.pelrefen.japanese.service.DailyTrapService
import com.pelrefen.japanese.service.FeatureUsageStore
import com.pelrefen.japanese.ui.announcement.AnnouncementBanner
import com.pelrefen.japanese.ui.navigation.OnDisposeEffect
import com.pelrefen.japanese.ui.navigation.Screen
import com.pelrefen.japanese.ui.components.ResumeSessionSection
import com.pelrefen.japanese.ui.navigation.launchTodayPlan
import com.pelrefen.japanese.ui.onboarding.appTourTarget
import com.pelrefen.japanese.ui.study.TodayPlanLauncher
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.service.PlannedItem
import com.pelrefen.japanese.service.SessionPlan
import com.pelrefen.japanese.ui.roster.GrammarRosterSheet
import com.pelrefen.japanese.ui.roster.GrammarRosterSpec
import com.pelrefen.japanese.ui.roster.WordRosterSheet
import com.pelrefen.japanese.ui.roster.WordRosterSpec
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

import java.time.LocalDate

import kotlinx.coroutines.launch

/**
 * The view model, the daily trap state, the streak-revival phase and the level-picker request are
 * collected as Compose state, so any change to them recomposes the whole screen. The go lambda
 * sends every in-screen jump through navigateFromHome, so a route the graph cannot resolve is
 * logged rather than thrown. Both roster states start with an empty id list, and each sheet at the
 * bottom of the screen shows only while its ids are non-empty.
 */
@Composable
fun HomeScreen(
    navController: NavHostController,
    viewModel: HomeViewModel = viewModel { HomeViewModel() },
) {
    val app = LocalAppContainer.current
    val state by viewModel.uiState.collectAsState()
    val trap by app.dailyTrapService.state.collectAsState()
    val revival by app.streakRevivalService.phase.collectAsState()
    val levelPickerRequested by TodayPlan.levelPickerRequested.collectAsState()
    val scope = rememberCoroutineScope()
    val prefs = remember { app.prefs("settings") }
    var showPlanDialog by remember { mutableStateOf(false) }
    val go: (String) -> Unit = { route -> navigateFromHome(navController, route) }
    val rosterSpec = remember { mutableStateOf(WordRosterSpec("", "", ids = emptyList())) }
    val grammarRoster = remember { mutableStateOf(GrammarRosterSpec("", "", ids = emptyList())) }

    // 回到首页时刷新计数（学完一组回来即更新）。
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner re-registers the resume observer. The value
    // returned by OnDisposeEffect becomes this effect's disposal, which runs when the key changes
    // or the screen leaves composition.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.refreshCounts()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        OnDisposeEffect(lifecycleOwner, observer)
    }
    // 学习设置（等级 / 每日目标）一改就重算。
    DisposableEffect(prefs) {
        // A null key matches none of the three names, so it triggers no refresh. Other settings
        // keys are ignored as well.
        val listener: (String?) -> Unit = { key ->
            if (key == "jlpt_target" || key == "daily_target" || key == "grammar_daily_target") viewModel.refreshCounts()
        }
        prefs.addChangeListener(listener)
        // As with the lifecycle effect, the returned value is the disposal, and it runs when prefs
        // changes or the screen is disposed.
        PrefsListenerEffect(prefs, listener)
    }
    // Runs once each time the screen enters composition. The two loads are wrapped separately, so
    // a failed trap load is logged and the revival refresh still runs.
    LaunchedEffect(Unit) {
        runCatching { app.dailyTrapService.loadToday() }.onFailure { AppLog.w("Home", "daily trap: ${it.message}") }
        runCatching { app.streakRevivalService.refresh() }.onFailure { AppLog.w("Home", "revival: ${it.message}") }
    }
    // 今日计划发现词源已学完时请求首页弹出等级选择。
    LaunchedEffect(levelPickerRequested) {
        // The request is consumed before the picker opens, which resets the flow value. Because
        // the effect is keyed on that value, a later request flips it to true again and relaunches
        // the effect; if the flag stayed true, a second request would never fire.
        if (levelPickerRequested) {
            TodayPlan.consumeLevelPickerRequest()
            viewModel.showLevelPicker()
        }
    }

    // The target is built inside the coroutine, so the plan is read at tap time. The plan card,
    // the revival banner's study button and the STUDY daily task all share this one launcher.
    val startToday: () -> Unit = {
        scope.launch { launchTodayPlan(navController, TodayPlanLauncher.buildTarget(app)) }
    }
    // Resolved once per composition from the theme background, so every card below uses the same
    // light or dark set.
    val c = homePalette()

    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background), contentAlignment = Alignment.TopCenter) {
        Column(
            modifier = Modifier
                .widthIn(max = 720.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            HomeSearchRow(
                isCheckedIn = state.isCheckedIn,
                onSearch = { go(Screen.Library.route) },
                onOcr = { go(Screen.Ocr.route) },
                // 已打卡后同一个按钮打开「分享打卡」海报。
                onCheckin = if (state.isCheckedIn) viewModel::openCheckinCard else viewModel::performCheckin,
                onAnnouncements = { go(Screen.Announcements.route) },
            )
            AnnouncementBanner(navController)
            // 未完成的学习：有 pending 时显示恢复卡。
            ResumeSessionSection(navController)

            // 等级行
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "目标等级 ${state.selectedLevel}",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                    color = c.text,
                )
                TextButton(onClick = viewModel::showLevelPicker) { Text("切换") }
            }

            // The wrapper box is what the app tour anchors its HOME_PLAN step to.
            Box(Modifier.appTourTarget(AppTourStep.HOME_PLAN)) {
                TodayPlanCard(
                    state = state,
                    viewModel = viewModel,
                    onStart = startToday,
                    onAdjust = { showPlanDialog = true },
                    openRoster = { plan -> OpenPlanRosterRef(scope, viewModel, plan, rosterSpec, grammarRoster) },
                )
            }
            HeroFootline(state)

            StreakRevivalBanner(
                phase = revival,
                windowTitle = app.streakRevivalService.windowTitle,
                windowSubtitle = app.streakRevivalService.windowSubtitle,
                onOptIn = { app.streakRevivalService.optIn() },
                onStudy = startToday,
                onDismissCelebration = { app.streakRevivalService.dismissCelebration() },
            )

            // 恢复卡：有到期积压、且没有进行中的恢复计划时出现。
            val recoveryDue = state.recoveryOfferDueCount
            val recovering = state.recoveryState
            // While a recovery plan is running, only its progress line for today's date is shown,
            // and the offer card stays hidden even if a due count exists.
            if (recovering != null) {
                Text(
                    recovering.progressSubtitle(LocalDate.now()),
                    style = MaterialTheme.typography.bodySmall,
                    color = c.secondary,
                )
            } else if (recoveryDue != null) {
                RecoveryCard(
                    dueCount = recoveryDue,
                    onPick = viewModel::startRecovery,
                    onTriage = { go(Screen.Triage.route) },
                    onDismiss = viewModel::dismissRecoveryOffer,
                )
            }
            // A predicted count of zero or less becomes null, so the card receives no prediction
            // rather than a zero.
            FadingWordsCard(
                count = state.fadingIds.size,
                onStart = { go(Screen.StudyWords.createRoute(state.fadingIds)) },
                predictedSolid = state.fadingPredictedSolid.takeIf { it > 0 },
            )

            // The card appears only while the view model holds a prompt. Accepting passes a
            // callback, and the view model calls it with the level to open the review route for.
            state.otherLevelPrompt?.let { prompt ->
                HomeCard {
                    Text(
                        "${prompt.level.code} 还有 ${prompt.count} 个词到期",
                        style = MaterialTheme.typography.titleSmall,
                        color = c.text,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = {
                            viewModel.acceptOtherLevelPrompt { level -> go(Screen.Review.createRoute(level)) }
                        }) { Text("去复习") }
                        TextButton(onClick = viewModel::snoozeOtherLevelPrompt) { Text("以后再说") }
                    }
                }
            }

            if (state.dailyTasks.isNotEmpty()) {
                HomeCard {
                    Text("今日任务", style = MaterialTheme.typography.titleSmall, color = c.text)
                    // Each task maps its action to a destination: STUDY uses the same launcher as
                    // the plan card, and REVIEW opens review for the currently selected level.
                    state.dailyTasks.forEach { task ->
                        TaskRow(task) {
                            when (task.action) {
                                DailyTaskAction.STUDY -> startToday()
                                DailyTaskAction.REVIEW -> go(Screen.Review.createRoute(state.selectedLevel))
                                DailyTaskAction.STATS -> go(Screen.Stats.route)
                            }
                        }
                    }
                }
            }

            if (state.dailyMissions.isNotEmpty()) {
                HomeCard {
                    Text("每日挑战 · 今日 ${state.todayXP} XP", style = MaterialTheme.typography.titleSmall, color = c.text)
                    state.dailyMissions.forEach { mission ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(mission.title, style = MaterialTheme.typography.bodyMedium, color = c.text)
                                Text(mission.description, style = MaterialTheme.typography.bodySmall, color = c.placeholder)
                            }
                            // The label shows the XP reward until the mission is completed, then
                            // changes to the done text in the primary colour.
                            Text(
                                if (mission.isCompleted) "已完成" else "+${mission.xpReward} XP",
                                style = MaterialTheme.typography.labelMedium,
                                color = if (mission.isCompleted) c.primary else c.secondary,
                            )
                        }
                    }
                }
            }

            // Submitting runs in the screen's scope. A failure is logged and leaves the card
            // showing whatever state the service holds.
            DailyTrapCard(trap) { index ->
                scope.launch {
                    runCatching { submitDailyTrap(app.dailyTrapService, index) }
                        .onFailure { AppLog.w("Home", "daily trap submit: ${it.message}") }
                }
            }

            val usage = remember(prefs) { FeatureUsageStore(prefs) }
            // Remembered only on level and grammar availability. The learning mode and pro status
            // are read when the catalog is built and keep those values until one of the two keys
            // changes.
            val catalog = remember(state.selectedLevel, state.grammarAvailable) {
                HomeFeatureCatalog(
                    level = state.selectedLevel,
                    mode = LearningMode.fromRawValue(prefs.getString("learning_mode", "brain")),
                    isPro = app.storeService.isPro.value,
                    grammarAvailable = state.grammarAvailable,
                    go = go,
                    onPaywall = { go(Screen.PracticeHub.route) },
                    record = usage::record,
                )
            }
            // Passing the usage store lets the catalog rank or pick quick items from recorded use.
            // Each item's action also records use through usage::record.
            QuickToolbar(items = catalog.quickItems(usage), state = state)
            // Unlike the catalog, this reads the learning mode again on every recomposition.
            PracticeEntryRow(
                mode = LearningMode.fromRawValue(prefs.getString("learning_mode", "brain")),
                onOpen = { go(Screen.PracticeHub.route) },
                modifier = Modifier.appTourTarget(AppTourStep.HOME_PRACTICE),
            )
            Spacer(Modifier.height(24.dp))
        }
    }

    if (rosterSpec.value.ids.isNotEmpty()) {
        // Dismissing clears only the ids, which hides the sheet while keeping the last key and
        // title in the state.
        WordRosterSheet(rosterSpec.value, onDismiss = { rosterSpec.value = rosterSpec.value.copy(ids = emptyList()) },
            onOpenWord = { go(Screen.WordDetail.createRoute(it)) })
    }
    if (grammarRoster.value.ids.isNotEmpty()) {
        // Grammar ids are converted with toInt before the detail route is built.
        GrammarRosterSheet(grammarRoster.value, onDismiss = { grammarRoster.value = grammarRoster.value.copy(ids = emptyList()) },
            onOpenGrammar = { go(Screen.GrammarDetail.createRoute(it.toInt())) })
    }
    if (showPlanDialog) {
        // All counts come from the plan inputs snapshot. When grammar is unavailable, the grammar
        // due count and target are passed as zero, while learned-today and new-available go
        // through unchanged.
        val inputs = state.planInputs
        SessionPlanDialog(
            dueCount = inputs.reviewCount,
            dailyTarget = inputs.dailyTarget,
            learnedToday = inputs.wordsLearned,
            current = state.planPreset,
            onPick = { preset ->
                viewModel.setPlanPreset(preset)
                showPlanDialog = false
            },
            onDismiss = { showPlanDialog = false },
            ratingMix = state.ratingMix?.toDoubleArray(),
            grammarDue = if (inputs.grammarAvailable) inputs.grammarDue else 0,
            grammarTarget = if (inputs.grammarAvailable) inputs.grammarTarget else 0,
            grammarLearnedToday = inputs.grammarLearnedToday,
            newAvailable = inputs.newAvailable,
            grammarNewAvailable = inputs.grammarNewAvailable,
        )
    }

    // A choice closes the picker first, then switches level. The current level is shown in bold by
    // comparing codes with the selected level.
    if (state.showLevelPicker) {
        AlertDialog(
            onDismissRequest = viewModel::dismissLevelPicker,
            title = { Text("选择目标等级") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    JLPTLevel.entries.forEach { level ->
                        TextButton(
                            onClick = {
                                viewModel.dismissLevelPicker()
                                viewModel.switchLevel(level.code)
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text(
                                "${level.code} · ${level.subtitle}",
                                modifier = Modifier.fillMaxWidth(),
                                fontWeight = if (level.code == state.selectedLevel) FontWeight.Bold else FontWeight.Normal,
                            )
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = viewModel::dismissLevelPicker) { Text("取消") } },
            // 不确定等级时，先做定级测试。
            dismissButton = { TextButton(onClick = { viewModel.dismissLevelPicker(); go(Screen.PlacementTest.route) }) { Text("测一测水平") } },
        )
    }

    // The guide waits until loading finishes, so it cannot show against a state that has not
    // loaded yet.
    if (state.showSetupGuide && !state.isLoading) SetupGuideDialog(viewModel, state.selectedLevel)

    if (state.showCheckinCelebration) {
        AlertDialog(
            onDismissRequest = viewModel::dismissCheckinCard,
            title = { Text("打卡成功") },
            text = { Text(if (state.currentStreak > 0) "已连续学习 ${state.currentStreak + 1} 天，明天继续。" else "今天的学习记下了，明天继续。") },
            confirmButton = { TextButton(onClick = viewModel::openCheckinCard) { Text("分享打卡") } },
            dismissButton = { TextButton(onClick = viewModel::dismissCheckinCard) { Text("好") } },
        )
    }
    // The poster sheet is reached either from the celebration's share button or from the check-in
    // button once the user is already checked in.
    if (state.showCheckinCard) CheckinPosterSheet(state, onClose = viewModel::dismissCheckinCard)
}

/** 今日计划：按当前预设算出的复习 / 新词 / 语法量，主按钮开始学习。 */
@Composable
private fun TodayPlanCard(
    state: HomeUiState,
    viewModel: HomeViewModel,
    onStart: () -> Unit,
    onAdjust: () -> Unit,
    openRoster: (SessionPlan) -> (PlanRosterKind) -> Unit,
) {
    val c = homePalette()
    // Remembered on the whole state object, so any change to the UI state recomputes the plan.
    // offerExtraWhenDone is always true here.
    val plan = remember(state) { viewModel.todayPlan(state.planPreset, offerExtraWhenDone = true) }
    // Keeps one roster callable per plan, so a new one is built only when the plan changes.
    val onRoster = remember(plan) { openRoster(plan) }
    HomeCard {
        Text("今日计划 · ${state.planPreset.title}", style = MaterialTheme.typography.titleMedium, color = c.text)
        // Only parts with a count above zero are listed, always in the order review, new,
        // intervention, grammar. Each label is paired with the kind its button opens.
        val kinds = buildList {
            if (plan.reviewCount > 0) add(PlanRosterKind.REVIEW to "复习 ${plan.reviewCount}")
            if (plan.newCount > 0) add(PlanRosterKind.NEW to "新词 ${plan.newCount}")
            if (plan.interventionCount > 0) add(PlanRosterKind.INTERVENTION to "纠错 ${plan.interventionCount}")
            if (plan.grammarTotal > 0) add(PlanRosterKind.GRAMMAR to "语法 ${plan.grammarTotal}")
        }
        val parts = kinds.map { it.second }
        Text(
            when {
                state.isLoading -> "正在准备今天的计划…"
                parts.isEmpty() -> "今天的计划已完成"
                else -> parts.joinToString(" · ") + " · 约 ${plan.estimatedMinutes} 分钟"
            },
            style = MaterialTheme.typography.bodyMedium,
            color = c.secondary,
        )
        // Each part of the plan opens the roster of its items.
        if (!state.isLoading && kinds.isNotEmpty()) Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Each label is a button that opens the roster of its own part.
            kinds.forEach { (kind, label) -> TextButton(onClick = { onRoster(kind) }) { Text(label) } }
        }
        plan.planNote?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = c.placeholder) }
        // The remaining line is hidden when nothing is left or the value is zero or negative.
        if (state.todayRemaining > 0) {
            Text("今天还剩 ${state.todayRemaining} 个", style = MaterialTheme.typography.bodySmall, color = c.placeholder)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Starting is disabled while loading, so the launcher never runs before the first plan
            // is ready. Adjusting stays enabled.
            Button(onClick = onStart, enabled = !state.isLoading) { Text("开始今日学习") }
            TextButton(onClick = onAdjust) { Text("调整今日计划") }
        }
    }
}

@Composable
private fun TaskRow(task: DailyTask, onClick: () -> Unit) {
    val c = homePalette()
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Column(Modifier.weight(1f)) {
            Text(task.label, style = MaterialTheme.typography.bodyMedium, color = c.text)
            // Progress is current over target, clamped to 0..1: 3 of 10 shows 0.3, and 15 of 10
            // shows full. A target of zero or less shows a full bar.
            LinearProgressIndicator(
                progress = { if (task.target > 0) (task.current.toFloat() / task.target).coerceIn(0f, 1f) else 1f },
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            )
        }
        // A task note replaces the "current / target" count text when one is present.
        Text(
            task.note ?: "${task.current} / ${task.target}",
            style = MaterialTheme.typography.labelMedium,
            color = c.secondary,
        )
        // The action button is shown only for tasks not yet completed.
        if (!task.completed) TextButton(onClick = onClick) { Text("去完成") }
    }
}

/** 每日陷阱题：三选一，答完显示中文陷阱与记忆钩子。 */
@Composable
private fun DailyTrapCard(trap: DailyTrapService.State, onSubmit: (Int) -> Unit) {
    // Nothing is drawn until the service has a puzzle for today.
    val puzzle = trap.puzzle ?: return
    val c = homePalette()
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = c.trapBg,
        border = BorderStroke(1.dp, c.trapBorder),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The streak suffix is added only when the current streak is above zero.
            Text(
                "每日陷阱" + if (trap.streak.current > 0) " · 连对 ${trap.streak.current} 天" else "",
                style = MaterialTheme.typography.labelMedium,
                color = c.trapText,
            )
            Text(puzzle.question, style = MaterialTheme.typography.titleMedium, color = c.text)
            // The stored answer counts only once isAnswered is true. Until then every option stays
            // enabled and untinted.
            val answer = trap.answer?.takeIf { trap.isAnswered }
            puzzle.options.forEachIndexed { index, option ->
                val tint = when {
                    answer == null -> Color.Unspecified
                    puzzle.isCorrect(index) -> c.primary
                    answer.chosenIndex == index -> MaterialTheme.colorScheme.error
                    else -> Color.Unspecified
                }
                // Every option is disabled once an answer exists, so the card submits at most one
                // choice per answered puzzle.
                OutlinedButton(
                    onClick = { onSubmit(index) },
                    enabled = answer == null,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(option, color = tint) }
            }
            if (answer != null) {
                // The verdict checks the chosen index against the puzzle. The trap text shows only
                // when it is not blank, and the hook only when it is present.
                Text(
                    if (puzzle.isCorrect(answer.chosenIndex)) "答对了！" else "掉进陷阱了",
                    style = MaterialTheme.typography.titleSmall,
                    color = c.trapText,
                )
                if (puzzle.trap.isNotBlank()) Text(puzzle.trap, style = MaterialTheme.typography.bodyMedium, color = c.text)
                puzzle.hook?.let { Text("记忆钩子：$it", style = MaterialTheme.typography.bodySmall, color = c.secondary) }
            }
        }
    }
}

/** 首次进入首页时的目标设置（等级 + 每日新词数）。 */
@Composable
private fun SetupGuideDialog(viewModel: HomeViewModel, currentLevel: String) {
    // Choices stay local until confirmed: the level starts at the current level and the new-word
    // target starts at 20. Nothing reaches the view model before the start button is pressed.
    var level by remember { mutableStateOf(currentLevel) }
    var target by remember { mutableIntStateOf(20) }
    // Tapping outside the dialog and pressing skip both call skipSetupGuide. Only confirm passes
    // the chosen level and target.
    AlertDialog(
        onDismissRequest = viewModel::skipSetupGuide,
        title = { Text("设定学习目标") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("目标等级", style = MaterialTheme.typography.labelLarge)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    JLPTLevel.entries.forEach { l ->
                        FilterChip(selected = level == l.code, onClick = { level = l.code }, label = { Text(l.code) })
                    }
                }
                Text("每天新词", style = MaterialTheme.typography.labelLarge)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The daily new-word target can only be one of these four values.
                    listOf(10, 20, 30, 50).forEach { n ->
                        FilterChip(selected = target == n, onClick = { target = n }, label = { Text("$n 个") })
                    }
                }
            }
        },
        confirmButton = { Button(onClick = { viewModel.completeSetupGuide(level, target) }) { Text("开始") } },
        dismissButton = { TextButton(onClick = viewModel::skipSetupGuide) { Text("跳过") } },
    )
}

@Composable
private fun HomeCard(content: @Composable () -> Unit) {
    val c = homePalette()
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = c.card,
        border = BorderStroke(1.dp, c.border),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { content() }
    }
}

/** 首页配色：随主题明暗切换。 */
@Composable
fun homePalette(): HomePalette {
    // Dark mode is decided from the theme's background luminance, below 0.5, not from a system
    // setting. Both branches fill every palette field.
    val dark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    return if (dark) HomePalette(
        primary = AppColors.primaryDM,
        primaryDark = AppColors.primaryDarkDM,
        primaryLight = AppColors.primaryLightDM,
        card = AppColors.bgCardDark,
        border = AppColors.borderDark,
        text = AppColors.textPrimaryDark,
        secondary = AppColors.textSecondaryDark,
        placeholder = AppColors.textPlaceholderDark,
        trapBg = AppColors.trapBgDark,
        trapBorder = AppColors.trapBorderDark,
        trapText = AppColors.trapTextDark,
        isDark = true,
    ) else HomePalette(
        primary = AppColors.primary,
        primaryDark = AppColors.primaryDark,
        primaryLight = AppColors.primaryLight,
        card = AppColors.bgCard,
        border = AppColors.border,
        text = AppColors.textPrimary,
        secondary = AppColors.textSecondary,
        placeholder = AppColors.textPlaceholder,
        trapBg = AppColors.trapBg,
        trapBorder = AppColors.trapBorder,
        trapText = AppColors.trapText,
        isDark = false,
    )
}

/**
 * 切到底栏级页面（词库等）：弹回起点并保存/恢复各页状态，不叠加重复页。
 */
fun navigateTab(navController: NavController, route: String) {
    // Pops back to the graph's start destination and saves the state of the screens it pops.
    // launchSingleTop avoids a duplicate when the route is already on top, and restoreState brings
    // back a previously saved state for that route.
    navController.navigate(route) {
        popUpTo(navController.graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}

/** 首页上的跳转；目标页尚未接入导航图时只记日志。 */
private fun navigateFromHome(navController: NavController, route: String) {
    // Any exception thrown by navigate, such as an unknown route, is logged together with the
    // route and leaves the back stack as it was.
    runCatching { navController.navigate(route) }
        .onFailure { AppLog.w("Home", "navigate $route: ${it.message}") }
}

private suspend fun submitDailyTrap(service: DailyTrapService, index: Int) {
    // Suspends until the service has handled the chosen index. The caller's runCatching logs any
    // failure.
    service.submit(index)
}

/**
 * Opens the roster of one part of today's plan: the planned items of [kind], in plan order, go to
 * the grammar roster or to the word roster.
 */
private fun openPlanRoster(
    scope: CoroutineScope,
    viewModel: HomeViewModel,
    plan: SessionPlan,
    rosterSpec: MutableState<WordRosterSpec>,
    grammarRoster: MutableState<GrammarRosterSpec>,
    kind: PlanRosterKind,
) {
    scope.launch {
        // The planned items are fetched inside the coroutine, in plan order, and every kind
        // filters this one list.
        val items = viewModel.plannedItems(plan)
        when (kind) {
            // Grammar items without a grammar id are dropped. Setting this state opens the grammar
            // sheet in HomeScreen.
            PlanRosterKind.GRAMMAR -> grammarRoster.value =
                GrammarRosterSpec("plan_grammar", "今日语法", ids = items.mapNotNull { it.grammarId })
            else -> rosterSpec.value = WordRosterSpec(
                "plan_${kind.name.lowercase()}",
                when (kind) { PlanRosterKind.REVIEW -> "今日复习"; PlanRosterKind.NEW -> "今日新词"; else -> "今日纠错" },
                ids = items.filter {
                    // Items are kept by subtype, then any item without a word id is dropped.
                    when (kind) {
                        PlanRosterKind.REVIEW -> it is PlannedItem.Review
                        PlanRosterKind.NEW -> it is PlannedItem.New
                        else -> it is PlannedItem.Intervention
                    }
                }.mapNotNull { it.wordId },
            )
        }
    }
}

/** The arguments of openPlanRoster as one callable that takes the PlanRosterKind, for a fixed plan. */
private class OpenPlanRosterRef(
    private val scope: CoroutineScope,
    private val viewModel: HomeViewModel,
    private val plan: SessionPlan,
    private val rosterSpec: MutableState<WordRosterSpec>,
    private val grammarRoster: MutableState<GrammarRosterSpec>,
) : (PlanRosterKind) -> Unit {
    /**
     * Forwards the captured scope, view model, plan and both roster states unchanged, so only the
     * kind differs between calls.
     */
    override fun invoke(kind: PlanRosterKind) {
        // Setting either roster state makes HomeScreen show the matching sheet, because each sheet
        // shows while its ids are non-empty.
        openPlanRoster(scope, viewModel, plan, rosterSpec, grammarRoster, kind)
    }
}
