/*
 * Collects today's study inputs from the database, repositories and preferences, turns them into a
 * budgeted session plan through SessionPlanner, and hands the planned items to a session. The
 * usual flow is readInputs, then plan (with badgeCount or remaining for the badge), then
 * plannedItems, then handOff. isRecovering is checked in both readInputs and plannedItems, so
 * recovery mode leaves error interventions out of both the counts and the items. The only mutable
 * state is the level-picker flag, which is shared by every collector of the object.
 */
package com.pelrefen.japanese.ui.home

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.exam.LocalGrammarSource
import com.pelrefen.japanese.data.repository.GrammarRepository
import com.pelrefen.japanese.platform.KeyValueStore
import com.pelrefen.japanese.service.ErrorInterventionStore
import com.pelrefen.japanese.service.PlannedItem
import com.pelrefen.japanese.service.RecoveryPlanner
import com.pelrefen.japanese.service.SessionPlan
import com.pelrefen.japanese.service.SessionPlanPreset
import com.pelrefen.japanese.service.SessionPlanner
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 今日学习计划门面:只读采集计划输入、生成当日计划、计算剩余数量,
 * 并把计划条目交接给会话。计划本身的计算在 `SessionPlanner`。
 */
object TodayPlan {
    /**
     * Starts false, and only requestLevelPicker and consumeLevelPickerRequest write it; callers
     * observe it through the read-only view.
     */
    private val _levelPickerRequested = MutableStateFlow(false)

    /** 级别选择请求标志,由 [requestLevelPicker] 置 true,[consumeLevelPickerRequest] 清除。 */
    val levelPickerRequested: StateFlow<Boolean>
        get() = _levelPickerRequested

    /**
     * 生成当日计划。语法不可用时语法目标/到期数按 0 计。
     * 若计划为空、调用方允许追加([offerExtraWhenDone])且预设不是 TIRED,
     * 则改用推荐预设重新生成。
     */
    fun plan(
        inputs: TodayPlanInputs,
        preset: SessionPlanPreset,
        offerExtraWhenDone: Boolean,
        prefs: KeyValueStore?,
    ): SessionPlan {
        // Zeroing the grammar target here also passes 0 to promisedMinutes, so the budget is then
        // based on words alone.
        val gt = if (inputs.grammarAvailable) inputs.grammarTarget else 0
        val gd = if (inputs.grammarAvailable) inputs.grammarDue else 0
        // build captures inputs, gt and gd, so the retry below differs from the first build only
        // in its preset; applyDailyBudget caps the raw plan using maxNew from promisedMinutes.
        fun build(preset: SessionPlanPreset): SessionPlan = SessionPlanner.applyDailyBudget(
            SessionPlanner.plan(
                preset,
                dueCount = inputs.reviewCount,
                dailyTarget = inputs.dailyTarget,
                learnedToday = inputs.wordsLearned,
                dueInterventions = inputs.interventionsDue,
                grammarDue = gd,
                grammarTarget = gt,
                grammarLearnedToday = inputs.grammarLearnedToday,
                prefs = prefs,
                newAvailable = inputs.newAvailable,
                grammarNewAvailable = inputs.grammarNewAvailable,
            ),
            promisedMinutes = SessionPlanner.promisedMinutes(inputs.dailyTarget, gt),
        )
        val base = build(preset)
        // Example: all of today's work is done and the chosen preset yields an empty plan; if
        // offerExtraWhenDone is true, the plan is rebuilt once with RECOMMENDED and returned even
        // if still empty. A TIRED preset keeps the empty plan.
        if (offerExtraWhenDone && base.isEmpty && preset != SessionPlanPreset.TIRED) {
            return build(SessionPlanPreset.RECOMMENDED)
        }
        return base
    }

    /** 剩余数量:目标已达成时为 0,否则为计划总量。 */
    fun badgeCount(goalMet: Boolean, plan: SessionPlan): Int = if (goalMet) 0 else plan.total

    /** 基于 [state] 的计划输入算计划(不追加),再算剩余数量。 */
    fun remaining(state: HomeUiState, preset: SessionPlanPreset, prefs: KeyValueStore?): Int =
        badgeCount(state.dailyWordGoalMet, plan(state.planInputs, preset, offerExtraWhenDone = false, prefs))

    /** 是否处于复习恢复态;读取失败时返回 false。 */
    fun isRecovering(prefs: KeyValueStore): Boolean = runCatching {
        // Any exception from activeState is treated as not recovering.
        RecoveryPlanner.activeState(prefs) != null
    }.getOrDefault(false)

    /**
     * 只读采集计划输入。各项读取失败时取默认值,不因单点失败中断。
     */
    suspend fun readInputs(app: AppContainer, level: String, prefs: KeyValueStore): TodayPlanInputs {
        // A null stats value makes both learned and gLearned fall back to 0.
        val stats = runCatching { app.sessionRecorder.getTodayStats() }.getOrNull()
        // When grammar is not capable, the due and new-grammar queries below are skipped and both
        // counts are 0.
        val grammarCapable = runCatching { LocalGrammarSource(app.database).isAvailable() }.getOrDefault(false)
        val review = runCatching { app.wordRepository.getReviewCount(level) }.getOrDefault(0)
        // 20 and 3 are the values passed as defaults for the two daily targets.
        val target = prefs.getInt("daily_target", 20)
        val learned = stats?.wordsLearned ?: 0
        val gTarget = prefs.getInt("grammar_daily_target", 3)
        val gDue = if (grammarCapable) runCatching { GrammarRepository(app.database).dueCount() }.getOrDefault(0) else 0
        val gLearned = stats?.grammarLearned ?: 0
        val gNewAvail = if (grammarCapable) {
            runCatching { GrammarRepository(app.database).newGrammarAvailable(SessionPlanner.grammarStartLevel(level), 12) }.getOrDefault(0)
        } else 0
        // 恢复态下不计错因干预。
        val interventionsDue = if (isRecovering(prefs)) 0 else {
            runCatching { ErrorInterventionStore(app.database.errorInterventionDao()).dueCount() }.getOrDefault(0)
        }
        // 按当前级别统计可学新词数(词汇总量与已学数)。
        val newAvailable = runCatching {
            val words = app.wordRepository.getWordCountByLevel(level)
            val learnedWords = app.wordRepository.getLearnedCountByLevel(level)
            TodayPlanInputs.newAvailable(words, learnedWords)
        }.getOrDefault(Int.MAX_VALUE) // 采集失败→不限制新词供给
        // The arguments are positional and mostly Int, so reordering them still compiles but
        // silently swaps fields; the order must match the TodayPlanInputs constructor.
        return TodayPlanInputs(review, target, learned, grammarCapable, gTarget, gDue, gLearned, gNewAvail, interventionsDue, newAvailable)
    }

    /** 请求弹出级别选择。 */
    fun requestLevelPicker() { _levelPickerRequested.value = true }

    /** 消费级别选择请求。 */
    fun consumeLevelPickerRequest() { _levelPickerRequested.value = false }

    /** 按计划生成会话条目:恢复态下不加入错因干预,语法不可用时不加入语法。 */
    suspend fun plannedItems(
        app: AppContainer, plan: SessionPlan, level: String,
        grammarAvailable: Boolean, prefs: KeyValueStore,
    ): List<PlannedItem> = SessionPlanner.buildPlannedItems(
        plan, level,
        app.wordRepository,
        if (isRecovering(prefs)) null else ErrorInterventionStore(app.database.errorInterventionDao()),
        prefs,
        if (grammarAvailable) GrammarRepository(app.database) else null,
    )

    /** 返回 (wordIds, grammarIds),并暂存语法 id 与计划条目供会话使用。 */
    fun handOff(items: List<PlannedItem>): Pair<List<Long>, List<Long>> {
        // Both ID lists are derived from the same items, so word and grammar IDs stay consistent
        // with the stashed item list.
        val wordIds = SessionPlanner.wordIdsOf(items)
        val grammarIds = SessionPlanner.grammarIdsOf(items)
        // Both stash calls receive the same wordIds as their first argument, and both run before
        // the IDs are returned.
        SessionPlanner.stashGrammarIds(wordIds, grammarIds)
        SessionPlanner.stashPlannedItems(wordIds, items)
        return wordIds to grammarIds
    }
}
