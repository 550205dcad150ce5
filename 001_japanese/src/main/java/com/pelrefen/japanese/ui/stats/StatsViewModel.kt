/*
 * Gathers study statistics from the session recorder, word repository, mission service and
 * database into one immutable StatsUiState that the screen observes through uiState. loadData runs
 * when the view model is created and again after a successful check-in. It flags isLoading,
 * performs its reads one after another in a single coroutine, then replaces the whole state at
 * once. changeMonth patches only the calendar month and its check-in dates. getMonthlySummary is a
 * suspend call that returns a separate summary object and never writes to the state.
 */
package com.pelrefen.japanese.ui.stats

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.repository.DailyWordsStore
import com.pelrefen.japanese.data.repository.WordRepository
import com.pelrefen.japanese.domain.model.MissionContext
import com.pelrefen.japanese.platform.AppToast
import com.pelrefen.japanese.service.MissionService
import com.pelrefen.japanese.service.RetentionMetrics
import com.pelrefen.japanese.service.SessionRecorder
import com.pelrefen.japanese.ui.components.MonthlySummaryData
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.time.YearMonth

class StatsViewModel : ViewModel() {

    private val app = AppContainer.instance
    private val sessionRecorder: SessionRecorder = app.sessionRecorder
    private val wordRepo: WordRepository = app.wordRepository
    private val missionService: MissionService = app.missionService

    private val _uiState = MutableStateFlow(StatsUiState())
    val uiState: StateFlow<StatsUiState> = _uiState.asStateFlow()

    init {
        loadData()
    }

    fun loadData() {
        viewModelScope.launch {
            // copy keeps the previously loaded figures on screen while the new ones are fetched.
            _uiState.value = _uiState.value.copy(isLoading = true)

            val todayStats = sessionRecorder.getTodayStats()
            // The clocks record seconds, so today's minutes come from them.
            val todayMinutes = sessionRecorder.minutesFromSeconds(listOfNotNull(todayStats))
            val currentStreak = sessionRecorder.computeCurrentStreak()
            val maxStreak = sessionRecorder.computeMaxStreak()
            val totalLearned = wordRepo.getTotalLearnedCount()
            val recentTrend = sessionRecorder.getRecentTrend(7)
            val calendarWeekTrend = sessionRecorder.getCalendarWeekTrend()
            val weeklyStats = sessionRecorder.getStatsForLastDays(7)
            val todayKey = LocalDate.now().toString()
            val dailyWords = DailyWordsStore(app.database)
            // A failure reading the stored word ids becomes an empty list, so the rest of the load
            // still runs.
            val todayLearnedIds = runCatching { dailyWords.wordIds(todayKey, "learned") }.getOrDefault(emptyList())
            val todayReviewedIds = runCatching { dailyWords.wordIds(todayKey, "reviewed") }.getOrDefault(emptyList())

            // The month comes from the current state, so the checked-in dates match whatever month
            // changeMonth last selected.
            val month = _uiState.value.calendarMonth
            val checkedInDates = sessionRecorder.getCheckedInDates(month.year, month.monthValue)
            val answers = sessionRecorder.todayAnswerSummary()

            // The arguments are positional, so their order must match the MissionContext
            // constructor; a null todayStats counts as zero learned, reviewed and minutes.
            val missionCtx = MissionContext(
                todayStats?.wordsLearned ?: 0,
                todayStats?.wordsReviewed ?: 0,
                todayMinutes,
                answers.correct,
                answers.total,
                app.achievementService.getModesUsedToday(),
                sessionRecorder.todayReviewedMistakeCount(),
                answers.longestCorrectRun,
            )
            val missions = missionService.checkMissions(missionCtx)
            val todayXP = missionService.getTodayXP()
            val totalXP = missionService.getTodayTotalXP()
            val todayCheckedIn = sessionRecorder.isCheckedInToday()

            // Retention snapshot; left null if any step fails.
            val retention = runCatching {
                val today = LocalDate.now()
                val progress = app.database.progressDao().getAllProgress()
                // Counts words learned in the current calendar month; a month with no stats row
                // gives 0.
                val newThisMonth = sessionRecorder.getMonthlyStats(today.year, today.monthValue)?.wordsLearned ?: 0
                val wrongIds = app.metricsStore.lastVerdictWrongContentIds()
                RetentionMetrics.compute(progress, newThisMonth, wrongIds, today)
            }.getOrNull()

            // The state is rebuilt from scratch rather than copied. weeklyTrend is the same
            // recentTrend reduced to date to wordCount pairs. An empty mission list counts as not
            // all completed.
            _uiState.value = StatsUiState(
                wordsLearned = todayStats?.wordsLearned ?: 0,
                wordsReviewed = todayStats?.wordsReviewed ?: 0,
                studyMinutes = todayMinutes,
                currentStreak = currentStreak,
                maxStreak = maxStreak,
                totalLearned = totalLearned,
                calendarMonth = month,
                checkedInDates = checkedInDates.toSet(),
                weeklyTrend = recentTrend.map { it.date to it.wordCount },
                recentTrend = recentTrend,
                calendarWeekTrend = calendarWeekTrend,
                todayLearnedIds = todayLearnedIds,
                todayReviewedIds = todayReviewedIds,
                weeklyWordsReviewed = weeklyStats.wordsReviewed,
                weeklyStudyMinutes = weeklyStats.studyMinutes,
                isLoading = false,
                dailyMissions = missions,
                todayXP = todayXP,
                totalXP = totalXP,
                allMissionsCompleted = missions.isNotEmpty() && missions.all { it.isCompleted },
                isCheckedIn = todayCheckedIn,
                retention = retention,
            )
        }
    }

    fun performCheckin() {
        viewModelScope.launch {
            // checkin reports false when there is nothing to record for today; the user is told
            // why and the state is left unchanged.
            val recorded = sessionRecorder.checkin()
            if (!recorded) {
                AppToast.show("今天还没学过词。学一组再来打卡，连胜才算数。")
                return@launch
            }
            // Refresh from DB after marking the day as checked in
            _uiState.value = _uiState.value.copy(isCheckedIn = true)
            // The reload picks up streaks, XP and missions that the check-in may have changed.
            loadData()
        }
    }

    fun changeMonth(yearMonth: YearMonth) {
        // The month is set synchronously so the calendar switches at once; its checked-in dates
        // follow when the coroutine finishes.
        _uiState.value = _uiState.value.copy(calendarMonth = yearMonth)
        viewModelScope.launch {
            val checkedInDates = sessionRecorder.getCheckedInDates(yearMonth.year, yearMonth.monthValue)
            _uiState.value = _uiState.value.copy(checkedInDates = checkedInDates.toSet())
        }
    }

    suspend fun getMonthlySummary(month: YearMonth = YearMonth.now()): MonthlySummaryData {
        // Months after the current one are clamped. For example, asking for next month returns
        // this month's summary, with canGoForward false.
        val safeMonth = if (month > YearMonth.now()) YearMonth.now() else month
        val dates = sessionRecorder.getCheckedInDates(safeMonth.year, safeMonth.monthValue)
        val monthly = sessionRecorder.getMonthlyStats(safeMonth.year, safeMonth.monthValue)
        // Longest chain that overlaps this calendar month.
        val longestForMonth = sessionRecorder.longestChainTouchingMonth(safeMonth.year, safeMonth.monthValue)
        // checkinDays counts every stored date string, while checkedInDates keeps only the distinct
        // days that parse, so the two figures can differ.
        return MonthlySummaryData(
            month = safeMonth,
            wordsLearned = monthly?.wordsLearned ?: 0,
            wordsReviewed = monthly?.wordsReviewed ?: 0,
            studyMinutes = monthly?.studyMinutes ?: 0,
            checkinDays = dates.size,
            maxStreak = longestForMonth,
            checkedInDates = dates.mapNotNull {
                // ISO yyyy-MM-dd strings yield their day of month; any string that fails to parse
                // is dropped instead of failing the summary.
                try {
                    LocalDate.parse(it).dayOfMonth
                } catch (e: Exception) {
                    null
                }
            }.toSet(),
            grammarPoints = monthly?.grammarPoints ?: 0,
            conjugationReps = monthly?.conjugationReps ?: 0,
            canGoForward = safeMonth < YearMonth.now(),
        )
    }
}
