/*
 * The stats dashboard, drawn from StatsViewModel: today's numbers and the check-in, streaks and
 * totals, daily missions with XP, the last seven days, this week against last week, and a check-in
 * calendar whose days open that day's words. The monthly summary opens in MonthlySummarySheet.
 */
package com.pelrefen.japanese.ui.stats

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.service.SessionRecorder
import com.pelrefen.japanese.ui.components.MonthlySummaryData
import com.pelrefen.japanese.ui.components.MonthlySummarySheet
import com.pelrefen.japanese.ui.navigation.Screen
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import java.time.YearMonth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon

/**
 * Renders a dashboard from the view model's uiState plus four local state holders: the loaded
 * monthly summary, whether its sheet is open, and this and last calendar week's totals. One effect
 * asks the view model to reload on entry. A second effect reads week totals straight from the
 * session recorder in AppContainer each time loading finishes. Month arrows and check-in go
 * through the view model, while calendar days navigate away. The summary sheet opens only after a
 * coroutine has fetched its data and then raised the flag, and its own month arrows refetch into
 * the same holder.
 */
@Composable
fun StatsScreen(
    navController: NavController,
    viewModel: StatsViewModel = viewModel { StatsViewModel() },
) {
    // Every card reads this one snapshot, so each emission from the view model recomposes the
    // whole dashboard.
    val uiState by viewModel.uiState.collectAsState()
    // Coroutines started from click handlers run in this scope, which is cancelled when the screen
    // leaves composition, so a summary fetch still running then is dropped.
    val scope = rememberCoroutineScope()
    // Held with remember, not rememberSaveable, so the loaded summary and the open flag below do
    // not survive recreation of the composition.
    val summary = remember { mutableStateOf<MonthlySummaryData?>(null) }
    val showSummary = remember { mutableStateOf(false) }
    // Week totals live here rather than in uiState; both stay null until loadWeekStats fills them,
    // and the matching text line is hidden until then.
    val thisWeek = remember { mutableStateOf<SessionRecorder.CalendarWeekStats?>(null) }
    val lastWeek = remember { mutableStateOf<SessionRecorder.CalendarWeekStats?>(null) }

    // The tab bar restores this screen with the same view model, so each return reloads it and
    // study done meanwhile shows.
    LaunchedEffect(viewModel) { viewModel.loadData() }

    // Reloaded with the dashboard, so a check-in or new study shows in the week totals too.
    LaunchedEffect(uiState.isLoading) {
        // The effect restarts whenever isLoading changes and skips the loading phase, so it loads
        // once per transition to false; if the first composition already sees false it loads at
        // once.
        if (!uiState.isLoading) loadWeekStats(AppContainer.instance.sessionRecorder, thisWeek, lastWeek)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("学习统计", style = AppFont.heading) },
                actions = {
                    TextButton(onClick = { navController.navigate(Screen.Analytics.route) }) { Text("数据分析") }
                    TextButton(onClick = { navController.navigate(Screen.LearningAnalytics.route) }) { Text("学习分析") }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(AppSpacing.base),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
        ) {
            StatsCard("今天") {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    StatNumber("新学", uiState.wordsLearned)
                    StatNumber("复习", uiState.wordsReviewed)
                    StatNumber("分钟", uiState.studyMinutes)
                }
                // Disabled once uiState reports a check-in, so this button cannot send
                // performCheckin again for the same day.
                Button(
                    onClick = { viewModel.performCheckin() },
                    enabled = !uiState.isCheckedIn,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(if (uiState.isCheckedIn) "今日已打卡" else "打卡") }
            }
            StatsCard("坚持") {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    StatNumber("连续天数", uiState.currentStreak)
                    StatNumber("最长连续", uiState.maxStreak)
                    StatNumber("累计已学", uiState.totalLearned)
                    // Shown only when retention is present, so this row holds three or four
                    // numbers.
                    uiState.retention?.let { StatNumber("预计牢固", it.predictedSolid) }
                }
            }
            // The title embeds today's and total XP, so it changes whenever either value changes,
            // even if no mission changes.
            StatsCard("每日任务 · 今日 ${uiState.todayXP} / ${uiState.totalXP} XP") {
                uiState.dailyMissions.forEach { m ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(m.title, style = AppFont.body, modifier = Modifier.weight(1f))
                        // A completed mission shows a check mark in the mission's own color, while
                        // an open one shows only its reward in the secondary color.
                        Text(if (m.isCompleted) "✓ +${m.xpReward}" else "+${m.xpReward}", style = AppFont.caption,
                            color = if (m.isCompleted) m.color else AppColors.textSecondary)
                    }
                }
                // The flag comes precomputed in uiState and is not derived here from the mission
                // list.
                if (uiState.allMissionsCompleted) Text("今日任务全部完成", style = AppFont.caption, color = AppColors.primary)
            }
            StatsCard("最近 7 天") {
                TrendBars(uiState.recentTrend)
                Text("7 天复习 ${uiState.weeklyWordsReviewed} 词 · 学习 ${uiState.weeklyStudyMinutes} 分钟",
                    style = AppFont.caption, color = AppColors.textSecondary)
                // Read during composition, so these lines appear in the same card once
                // loadWeekStats stores its results.
                val tw = thisWeek.value
                val lw = lastWeek.value
                if (tw != null) {
                    Text("本周：新学 ${tw.learned} · 复习 ${tw.reviewed} · ${tw.minutes} 分钟", style = AppFont.body)
                }
                if (lw != null) {
                    Text("上周：新学 ${lw.learned} · 复习 ${lw.reviewed} · ${lw.minutes} 分钟", style = AppFont.body,
                        color = AppColors.textSecondary)
                }
            }
            StatsCard("打卡日历") {
                // The month shown comes from uiState, so the header only moves after changeMonth
                // updates it. YearMonth rolls the year, so one step back from January gives
                // December of the previous year.
                val month = uiState.calendarMonth
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { viewModel.changeMonth(month.minusMonths(1)) }) { StatsPrevMonthIcon() }
                    Text("${month.year}年${month.monthValue}月", style = AppFont.titleMedium,
                        modifier = Modifier.weight(1f), textAlign = TextAlign.Center)
                    IconButton(onClick = { viewModel.changeMonth(month.plusMonths(1)) }) { StatsNextMonthIcon() }
                }
                // Each tap passes the day's ISO date string, built in CheckinCalendar, into the
                // DailyBrowse route.
                CheckinCalendar(month, uiState.checkedInDates) { date ->
                    navController.navigate(Screen.DailyBrowse.createRoute(date))
                }
                // The sheet cannot open before the fetch returns, because openMonthlySummary
                // raises the flag only after storing the data.
                TextButton(onClick = { scope.launch { openMonthlySummary(viewModel, summary, showSummary) } }) {
                    Text("查看月度总结")
                }
            }
        }
    }

    // Copied to a local value so the null check below smart-casts and the sheet gets a non-null
    // value.
    val data = summary.value
    // Both conditions are needed: dismissing only clears the flag and keeps the data, so the next
    // open briefly reuses the old summary until the fetch replaces it.
    if (showSummary.value && data != null) {
        // The delta is applied to the month of the summary currently shown. Two taps back from
        // March fetch February and then January, and the sheet stays open while loading.
        MonthlySummarySheet(
            data = data,
            onDismiss = { showSummary.value = false },
            onChangeMonth = { delta -> scope.launch { loadMonthlySummary(viewModel, data.month, delta, summary) } },
        )
    }
}

/**
 * Wraps content in a full-width card under a title, with sm spacing between the title and each
 * child.
 */
@Composable
private fun StatsCard(title: String, content: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(AppSpacing.base), verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
            Text(title, style = AppFont.titleMedium)
            content()
        }
    }
}

/**
 * Shows a value above its label, both centered in one column.
 */
@Composable
private fun StatNumber(label: String, value: Int) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text("$value", style = AppFont.stat, color = AppColors.primary)
        Text(label, style = AppFont.caption, color = AppColors.textSecondary)
    }
}

/** One bar per day, scaled to the busiest day; the label is the day of month. */
@Composable
private fun TrendBars(days: List<SessionRecorder.TrendDay>) {
    // At least 1, so an empty list or an all-zero week never divides by zero. For counts 0, 4 and
    // 8, max is 8.
    val max = (days.maxOfOrNull { it.wordCount } ?: 0).coerceAtLeast(1)
    Row(Modifier.fillMaxWidth().height(120.dp), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Bottom) {
        days.forEach { d ->
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("${d.wordCount}", style = AppFont.small)
                // Height is 80dp × count / max with a 2dp floor: with max 8, a count of 4 gives
                // 40dp and a count of 0 still shows a 2dp sliver.
                Box(
                    Modifier.width(20.dp).height((80f * d.wordCount / max).dp.coerceAtLeast(2.dp))
                        .background(if (d.hasActivity) AppColors.primary else AppColors.primaryLight, RoundedCornerShape(4.dp))
                )
                Text(d.date.takeLast(2), style = AppFont.small, color = AppColors.textSecondary)
            }
        }
    }
}

/** A Monday-first month grid; checked-in days are filled, and every day opens its word list. */
@Composable
private fun CheckinCalendar(month: java.time.YearMonth, checkedIn: Set<String>, onDay: (String) -> Unit) {
    // DayOfWeek.value runs from 1 for Monday to 7 for Sunday, so this gives 0 to 6 leading blanks.
    // A month starting on Wednesday gets 2 blanks.
    val firstOffset = month.atDay(1).dayOfWeek.value - 1
    // Null cells pad the first week; the rest are day numbers 1 through the month's length.
    val cells = List(firstOffset) { null } + (1..month.lengthOfMonth()).map { it }
    Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.xs)) {
        Row(Modifier.fillMaxWidth()) {
            listOf("一", "二", "三", "四", "五", "六", "日").forEach {
                Text(it, style = AppFont.small, color = AppColors.textSecondary, textAlign = TextAlign.Center, modifier = Modifier.weight(1f))
            }
        }
        // Rows of seven; only the last row can be shorter.
        cells.chunked(7).forEach { week ->
            Row(Modifier.fillMaxWidth()) {
                week.forEach { day ->
                    val date = day?.let { month.atDay(it).toString() }
                    val done = date != null && date in checkedIn
                    Box(
                        Modifier.weight(1f).height(36.dp).padding(2.dp)
                            .background(if (done) AppColors.primary else Color.Transparent, RoundedCornerShape(6.dp))
                            .clickable(enabled = date != null) { date?.let(onDay) },
                        contentAlignment = Alignment.Center,
                    ) {
                        if (day != null) Text("$day", style = AppFont.small, color = if (done) Color.White else AppColors.textPrimary)
                    }
                }
                // Fills a short last row with empty weights so its days keep the same one-seventh
                // width as the rows above.
                repeat(7 - week.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * Fetches a month's summary, offset from current, into a Compose state holder.
 */
private suspend fun loadMonthlySummary(
    viewModel: StatsViewModel,
    current: YearMonth,
    delta: Int,
    onDataLoaded: MutableState<MonthlySummaryData?>
) {
    // A negative delta steps back, e.g. -1 from March yields February.
    val targetMonth = current.plusMonths(delta.toLong())
    // Only the data holder is updated, so a sheet that is already open stays open and shows the
    // new month.
    val summary = viewModel.getMonthlySummary(targetMonth)
    onDataLoaded.value = summary
}

/**
 * Loads the default monthly summary into state and then shows the dialog.
 */
private suspend fun openMonthlySummary(
    viewModel: StatsViewModel,
    onDataLoaded: MutableState<MonthlySummaryData?>,
    showDialog: MutableState<Boolean>
) {
    // Called without a month, so which month is loaded is left to the view model's default.
    val summary = viewModel.getMonthlySummary()
    onDataLoaded.value = summary
    // Raised only after the summary is stored.
    showDialog.value = true
}

/**
 * Fills two Compose state holders with the recorder's calendar-week stats, guarding each load
 * separately so one failure leaves the other week's value intact.
 */
/**
 * 加载本周和上周统计数据
 */
private suspend fun loadWeekStats(
    recorder: SessionRecorder,
    thisWeek: MutableState<SessionRecorder.CalendarWeekStats?>,
    lastWeek: MutableState<SessionRecorder.CalendarWeekStats?>
) {
    // 加载本周统计数据
    runCatching {
        // Argument 0 asks for the current calendar week and 1 asks for the one before.
        thisWeek.value = recorder.getCalendarWeekStats(0)
    }.onFailure {
        // 如果加载失败，设为null
        thisWeek.value = null
    }
    
    // 加载上周统计数据
    runCatching {
        // Runs after the first load whatever its outcome.
        lastWeek.value = recorder.getCalendarWeekStats(1)
    }.onFailure {
        // 如果加载失败，设为null
        lastWeek.value = null
    }
}

/**
 * Provides left and right chevron icons for stepping the stats view one month back or forward.
 */
/**
 * 上月 is the content description announced by screen readers.
 */
@Composable
private fun StatsPrevMonthIcon() { Icon(Icons.Filled.ChevronLeft, "上月") }

/**
 * 下月 is its content description.
 */
@Composable
private fun StatsNextMonthIcon() { Icon(Icons.Filled.ChevronRight, "下月") }
