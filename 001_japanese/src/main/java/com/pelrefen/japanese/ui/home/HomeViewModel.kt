/*
 * Drives the home screen by gathering today's study counters, missions, XP, streak, the recovery
 * offer and the other-level prompt into one HomeUiState flow that the screen observes. loadData is
 * the full reload and cancels any running load or counter refresh first. refreshCounts is a
 * cheaper counter-only pass that gives way to a running full load and hands off to one when the
 * target level has changed. Both paths read TodayPlan.readInputs and dailyTasksFor, then call
 * refreshTodayRemaining, which recomputes the remaining count from the new state and publishes it
 * to the app icon badge. Settings live in the "settings" preferences, so every setter writes prefs
 * first and then reloads or refreshes.
 */
package com.pelrefen.japanese.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.listen.AppSurfaceRepository
import com.pelrefen.japanese.data.listen.Surface
import com.pelrefen.japanese.domain.model.AskPersona
import com.pelrefen.japanese.domain.model.MissionContext
import com.pelrefen.japanese.domain.model.OtherLevelReviewPrompt
import com.pelrefen.japanese.platform.AppIconBadge
import com.pelrefen.japanese.platform.AppLog
import com.pelrefen.japanese.platform.AppToast
import com.pelrefen.japanese.service.PlannedItem
import com.pelrefen.japanese.service.RecoveryOption
import com.pelrefen.japanese.service.RecoveryPlanner
import com.pelrefen.japanese.service.SessionPlan
import com.pelrefen.japanese.service.SessionPlanPreset
import com.pelrefen.japanese.service.SessionPlanner
import java.time.LocalDate
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HomeViewModel : ViewModel() {

    /**
     * The container is a shared singleton, and the repositories and services are captured once
     * when the ViewModel is built.
     */
    internal val app: AppContainer = AppContainer.instance
    internal val wordRepo = app.wordRepository
    internal val sessionRecorder = app.sessionRecorder
    internal val missionService = app.missionService

    /**
     * Every write goes through update with a copy, so concurrent coroutines each build on the
     * latest state instead of replacing fields another job just wrote.
     */
    internal val _uiState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    /**
     * At most one job of each kind runs at a time. loadData cancels both, while refreshCounts
     * cancels only its own and is skipped while loadJob is active, so a counter pass never
     * overwrites a full load.
     */
    private var loadJob: Job? = null
    private var countsJob: Job? = null

    private companion object {
        // 今日忽略恢复卡的日期，次日复现
        private const val KEY_RECOVERY_DISMISSED = "recovery_offer_dismissed_date"
    }

    /**
     * Starting the load from init means the first collector of uiState already has a load in
     * flight.
     */
    init {
        loadData()
    }

    /**
     * This is a getter, so prefs are looked up on every access; methods that read several keys
     * copy it into a local val once.
     */
    internal val prefs get() = app.prefs("settings")

    /**
     * The plan is built from the planInputs captured by the most recent load, so calling this
     * before loadData finishes plans from HomeUiState defaults.
     */
    fun todayPlan(preset: SessionPlanPreset, offerExtraWhenDone: Boolean): SessionPlan =
        TodayPlan.plan(uiState.value.planInputs, preset, offerExtraWhenDone, prefs)

    fun refreshTodayRemaining() {
        val prefs = prefs
        val preset = SessionPlanner.currentPreset(prefs)
        // The remaining count is computed inside the update lambda from the same snapshot it is
        // written into, and the badge then reads the value just committed.
        _uiState.update { it.copy(planPreset = preset, todayRemaining = TodayPlan.remaining(it, preset, prefs)) }
        AppIconBadge.publish(_uiState.value.todayRemaining)
    }

    /** 切预设：保存后刷新今日剩余。 */
    fun setPlanPreset(preset: SessionPlanPreset) {
        // The preset is saved before the refresh because refreshTodayRemaining reads the preset
        // back from prefs rather than from the argument.
        SessionPlanner.setPreset(prefs, preset)
        refreshTodayRemaining()
    }

    /**
     * The queue is built in viewModelScope, so onReady runs on the scope's main dispatcher. A
     * failed build still calls onReady, with the hand-off of an empty list because plannedItems
     * returns emptyList on error.
     */
    fun startPlannedSession(plan: SessionPlan, onReady: (List<Long>, List<Long>) -> Unit) {
        viewModelScope.launch {
            val items = plannedItems(plan)
            val (ids, g) = TodayPlan.handOff(items)
            onReady(ids, g)
        }
    }

    /** Lightweight refresh — only updates stat counters and daily tasks, keeps cached missions. */
    fun refreshCounts() {
        // If a full loadData() job is still running, bail out immediately to avoid overwriting its results.
        if (loadJob?.isActive == true) return
        // Cancelling the previous counter job keeps only the latest request writing to state.
        countsJob?.cancel()
        countsJob = viewModelScope.launch {
            val level = prefs.getString("jlpt_target", "N5") ?: "N5"
            // If level changed behind the scenes, fall back to full loadData
            if (level != uiState.value.selectedLevel) {
                loadData(silent = true)
                return@launch
            }
            val counts = try {
                // Catching Throwable also catches cancellation, and both paths return without
                // touching state.
                readTodayCounts(level)
            } catch (_: Throwable) {
                return@launch  // Don't replace UI state with defaults on error
            }
            // The counters are committed before refreshTodayRemaining because that method computes
            // from the current state.
            _uiState.update { counts.applyTo(it) }
            refreshTodayRemaining()
        }
    }

    /** 组今天的计划队列；失败时记录日志并返回空列表。 */
    suspend fun plannedItems(plan: SessionPlan): List<PlannedItem> =
        try {
            // The level and grammar flag come from the last loaded state, not from prefs, so the
            // queue matches what the screen currently shows.
            TodayPlan.plannedItems(
                app, plan, uiState.value.selectedLevel,
                uiState.value.grammarAvailable, prefs
            )
        } catch (e: Throwable) {
            AppLog.e("Home", "组今日计划队列失败", e)
            emptyList()
        }

    /** Counter fields refreshed by both loadData() and refreshCounts() */
    internal data class TodayCounts(
        val reviewCount: Int, val wordsLearned: Int, val wordsReviewed: Int,
        val grammarLearned: Int, val grammarReviewed: Int, val conjugationReps: Int,
        val studyMinutes: Int, val repsCount: Int, val grammarDue: Int,
        val grammarAvailable: Boolean, val grammarNewAvailable: Int,
        val dailyTarget: Int, val grammarTarget: Int, val dailyTasks: List<DailyTask>,
        val interventionsDue: Int
    ) {
        /**
         * Maps counter names onto the UI fields, for example wordsLearned to todayLearned and
         * repsCount to todayReps. Missions, XP, coins, streak, todayGoal and the prompts are left
         * untouched, which is why a counter refresh keeps the cached missions.
         */
        fun applyTo(s: HomeUiState): HomeUiState = s.copy(
            reviewCount = reviewCount, wordsLearned = wordsLearned, wordsReviewed = wordsReviewed,
            repsCount = repsCount, studyMinutes = studyMinutes, dailyTasks = dailyTasks,
            grammarDue = grammarDue, grammarLearnedToday = grammarLearned,
            grammarNewAvailable = grammarNewAvailable, grammarReviewedToday = grammarReviewed,
            conjugationRepsToday = conjugationReps, dailyTarget = dailyTarget,
            grammarTarget = grammarTarget, grammarAvailable = grammarAvailable,
            interventionsDue = interventionsDue
        )
    }

    internal suspend fun readTodayCounts(level: String): TodayCounts {
        val prefs = prefs
        // A null todayStats means nothing has been recorded today, and every per-day counter below
        // then falls back to 0.
        val todayStats = sessionRecorder.getTodayStats()
        val inputs = TodayPlan.readInputs(app, level, prefs)
        val dailyTarget = inputs.dailyTarget
        val dueWords = inputs.reviewCount
        val studyLearned = todayStats?.wordsLearned ?: 0
        val studyReviewed = todayStats?.wordsReviewed ?: 0
        val studyMinutes = sessionRecorder.minutesFromSeconds(listOfNotNull(todayStats))
        val grammarAvailable = inputs.grammarAvailable
        val dueCount = inputs.grammarDue

        // Preference defaults are 0 for the review target and 5 for the study-minutes target,
        // matching what loadData passes.
        val dailyTasks = dailyTasksFor(
            studyLearned, studyReviewed, dueWords, studyMinutes, dailyTarget,
            prefs.getInt("daily_review_target", 0),
            prefs.getInt("daily_study_minutes_target", 5)
        )

        return TodayCounts(
            reviewCount = dueWords,
            wordsLearned = studyLearned,
            wordsReviewed = studyReviewed,
            grammarLearned = todayStats?.grammarLearned ?: 0,
            grammarReviewed = todayStats?.grammarReviewed ?: 0,
            conjugationReps = todayStats?.conjugationReps ?: 0,
            studyMinutes = studyMinutes,
            repsCount = sessionRecorder.getTodayReps(),
            grammarDue = dueCount,
            grammarAvailable = grammarAvailable,
            grammarNewAvailable = inputs.grammarNewAvailable,
            dailyTarget = dailyTarget,
            grammarTarget = inputs.grammarTarget,
            dailyTasks = dailyTasks,
            interventionsDue = inputs.interventionsDue
        )
    }

    /**
     * A silent load does not raise the loading flag first, so the screen keeps showing the old
     * values until the new pass lands.
     */
    fun loadData(silent: Boolean = false) {
        // Both jobs are cancelled so that neither an older full load nor a counter pass can write
        // after this load.
        loadJob?.cancel()
        countsJob?.cancel()
        loadJob = viewModelScope.launch {
            try {
                // The full pass lives in loadDataBody (HomeViewModelLoadData.kt).
                loadDataBody(silent)
            } catch (e: Exception) {
                // This also runs when a newer loadData cancels this job, so isLoading is cleared
                // either way.
                AppLog.e("Home", "Failed to load data", e)
                // 即使加载失败也切出骨架屏，避免界面永远吖在空壳上。
                _uiState.update { it.copy(isLoading = false) }
            }
        }
    }

    /** 日程提醒调度。 */
    internal fun scheduleReminders(
        streak: Int, isCheckedIn: Boolean, dailyTarget: Int, counts: TodayCounts
    ) {
        val notificationService = app.notificationService
        // 没有通知权限则不调度
        if (!notificationService.hasNotificationPermission()) return
        // 连胜保护：连胜 > 3 且今日未打卡才铺
        if (streak > 3 && !isCheckedIn) {
            notificationService.scheduleStreakProtection(streak)
        }
        // 复习提醒：到期词 > 10 且今日目标未达成才铺，否则撤销
        val level = counts
        // A target of 0 never counts as met. For example, target 20 with 5 learned and 10 reviewed
        // gives 15 < 20, so with 12 due (more than 10) the reminder is scheduled.
        val reviewGoalMet = dailyTarget > 0 && (level.wordsLearned + level.wordsReviewed) >= dailyTarget
        if (level.reviewCount > 10 && !reviewGoalMet) {
            notificationService.scheduleSmartReviewReminder(level.reviewCount)
        } else {
            notificationService.cancelReviewReminder()
        }
        // Persona 生命体：只在“今日还没有学过”时铺一次每日召唤；今天已学则立刻撤销。
        if (AppSurfaceRepository.isEnabled(Surface.ModuleAsk) &&
            level.wordsLearned + level.wordsReviewed <= 0
        ) {
            notificationService.schedulePersonaCall(AskPersona.callLine())
        } else {
            notificationService.cancelPersonaCall()
        }
    }

    fun snoozeOtherLevelPrompt() {
        val prompt = _uiState.value.otherLevelPrompt ?: return
        // The snooze is stored per prompt level, and then the card is cleared locally without a
        // reload.
        OtherLevelReviewPrompt.snooze(prefs, prompt.level)
        _uiState.update { it.copy(otherLevelPrompt = null) }
    }

    fun acceptOtherLevelPrompt(onReady: (String) -> Unit) {
        val prompt = _uiState.value.otherLevelPrompt ?: return
        // Marking the prompt handled today comes before switchLevel so the reload does not offer
        // the same prompt again. onReady runs right after the reload starts, not after it
        // finishes.
        OtherLevelReviewPrompt.markHandledToday(prefs)
        val level = prompt.level.code
        _uiState.update { it.copy(otherLevelPrompt = null) }
        switchLevel(level)
        onReady(level)
    }

    /**
     * 恢复卡入口：按所选方案开始恢复，然后静默重载。
     */
    fun startRecovery(option: RecoveryOption) {
        // The due count prefers the value saved at the last non-silent load and falls back to the
        // current reviewCount. The silent reload that follows clears the recovery card.
        RecoveryPlanner.start(
            prefs,
            option,
            _uiState.value.recoveryOfferDueCount ?: _uiState.value.reviewCount
        )
        loadData(silent = true)
    }

    /** 今日忽略恢复卡 — 次日再出现。 */
    fun dismissRecoveryOffer() {
        // Stores today's ISO date, and loadData compares it with LocalDate.now().toString(), so
        // the offer returns on any other day.
        prefs.edit()
            .putString(KEY_RECOVERY_DISMISSED, LocalDate.now().toString())
            .apply()
        _uiState.update { it.copy(recoveryOfferDueCount = null) }
    }

    fun performCheckin() {
        viewModelScope.launch {
            // A false result means the check-in was refused; per the toast text, that happens when
            // no words were studied today. The state stays unchanged.
            if (!sessionRecorder.checkin()) {
                // 打卡被拒绝时给出提示，而不是静默不动。
                AppToast.show("今天还没学过词。学一组再来打卡，连胜才算数。")
                return@launch
            }
            // 打卡后取消当日的连胜保护提醒
            app.notificationService.cancelStreakProtectionReminder()
            _uiState.update { it.copy(
                isCheckedIn = true,
                showCheckinCelebration = true
            ) }
        }
    }

    fun dismissCheckinCard() {
        _uiState.update { it.copy(showCheckinCelebration = false, showCheckinCard = false) }
    }

    /** 庆祝卡 →「分享打卡」海报（八种模板）。 */
    fun openCheckinCard() {
        app.onboardingTasks.markSharedCheckin()
        _uiState.update { it.copy(showCheckinCelebration = false, showCheckinCard = true) }
    }

    fun switchLevel(level: String) {
        // apply updates the in-memory preferences at once, so loadData reads the new level even
        // before the disk write completes.
        prefs.edit().putString("jlpt_target", level).apply()
        loadData()
    }

    fun showLevelPicker() = _uiState.update { it.copy(showLevelPicker = true) }
    fun dismissLevelPicker() = _uiState.update { it.copy(showLevelPicker = false) }

    fun completeSetupGuide(level: String, dailyTarget: Int) {
        // The level, target and guide flag are written in one edit, so the reload sees all three
        // together.
        prefs.edit()
            .putString("jlpt_target", level)
            .putInt("daily_target", dailyTarget)
            .putBoolean("setup_guide_shown", true)
            .apply()
        _uiState.update { it.copy(showSetupGuide = false) }
        loadData()
    }

    fun skipSetupGuide() {
        // Unlike completing the guide, skipping writes only the flag and starts no reload.
        prefs.edit().putBoolean("setup_guide_shown", true).apply()
        _uiState.update { it.copy(showSetupGuide = false) }
    }

    fun refreshMissions(context: MissionContext) {
        viewModelScope.launch {
            // Only missions and todayXP are replaced; the other counters keep their loaded values.
            val missions = missionService.checkMissions(context)
            val xp = missionService.getTodayXP()
            _uiState.update { it.copy(dailyMissions = missions, todayXP = xp) }
        }
    }

}

/*
 * Builds the home screen's three daily task entries, for learning, review and study time, from
 * today's counts and targets.
 */

/**
 * [DailyTask] for the "复习" (review) task: the total is [done] plus [dueNow]; the target is the
 * user's goal [userTarget] capped at that total, or the total itself when no goal is set.
 */
fun reviewTask(done: Int, dueNow: Int, userTarget: Int): DailyTask {
    val total = done + dueNow
    // With nothing done or due, the task reports 0 of 0 and passes the extra text instead of a
    // real target.
    if (total == 0) return DailyTask("review", "复习", "refresh", 0, 0, DailyTaskAction.REVIEW, "今天没有")
    // Example: done 5 and due 10 give a total of 15. A goal of 8 gives target 8, a goal of 20
    // gives 15, and a goal of 0 gives 15.
    val target = if (userTarget > 0) minOf(userTarget, total) else total
    return DailyTask("review", "复习", "refresh", done, target, DailyTaskAction.REVIEW)
}

/**
 * Reviewed words count toward the learn task and are also the review task's done count.
 */
fun dailyTasksFor(
    wordsLearned: Int,
    wordsReviewed: Int,
    reviewCount: Int,
    studyMinutes: Int,
    dailyTarget: Int,
    reviewTarget: Int,
    minutesTarget: Int,
): List<DailyTask> = listOf(
    DailyTask("learn", "今日学习", "book", wordsLearned + wordsReviewed, dailyTarget, DailyTaskAction.STUDY),
    reviewTask(wordsReviewed, reviewCount, reviewTarget),
    DailyTask("time", "学习", "timer", studyMinutes, minutesTarget, DailyTaskAction.STATS),
)
