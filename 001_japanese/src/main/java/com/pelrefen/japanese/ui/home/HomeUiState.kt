/*
 * Holds everything the home screen shows as one immutable snapshot, with a few values derived on
 * read instead of stored. Counts, targets and flags are plain fields, and a change is made by
 * copying the state with new values. The getters read those fields each time they are called.
 * newWordsAvailable feeds both sourceExhausted and planInputs, so all three always agree with
 * totalWordCount and learnedInSource.
 */
package com.pelrefen.japanese.ui.home

import com.pelrefen.japanese.domain.model.DailyMission
import com.pelrefen.japanese.domain.model.LevelDueCount
import com.pelrefen.japanese.domain.model.OtherLevelReviewPrompt
import com.pelrefen.japanese.service.RecoveryState
import com.pelrefen.japanese.service.SessionPlanPreset

/**
 * Defaults describe a screen still loading: isLoading is true, the level is "N5", the targets are
 * 20 words and 3 grammar points, and grammarNewAvailable is unlimited until a real count arrives.
 */
data class HomeUiState(
    val wordsLearned: Int = 0,
    val wordsReviewed: Int = 0,
    val repsCount: Int = 0,
    val studyMinutes: Int = 0,
    val currentStreak: Int = 0,
    val reviewCount: Int = 0,
    val mistakeCount: Int = 0,
    val favoriteCount: Int = 0,
    val dailyMissions: List<DailyMission> = emptyList(),
    val dailyTasks: List<DailyTask> = emptyList(),
    val todayXP: Int = 0,
    val totalXP: Int = 0,
    val totalLearned: Int = 0,
    val isLoading: Boolean = true,
    val selectedLevel: String = "N5",
    val learnedInSource: Int = 0,
    val totalWordCount: Int = 0,
    val isCheckedIn: Boolean = false,
    val showSetupGuide: Boolean = false,
    val showLevelPicker: Boolean = false,
    val showCheckinCard: Boolean = false,
    /** 打卡成功后的庆祝卡。 */
    val showCheckinCelebration: Boolean = false,
    val recoveryOfferDueCount: Int? = null,
    val recoveryState: RecoveryState? = null,
    val fadingIds: List<Long> = emptyList(),
    val fadingPredictedSolid: Int = 0,
    /** Share of each review rating; null while there is no mix to show. */
    val ratingMix: List<Double>? = null,
    /** Due counts for levels other than the selected one. */
    val otherLevelDue: List<LevelDueCount> = emptyList(),
    val otherLevelPrompt: OtherLevelReviewPrompt? = null,
    val grammarDue: Int = 0,
    val grammarLearnedToday: Int = 0,
    /** Grammar points not yet learned; defaults to no limit. */
    val grammarNewAvailable: Int = Int.MAX_VALUE,
    val grammarReviewedToday: Int = 0,
    /** Inline conjugation reps done today. */
    val conjugationRepsToday: Int = 0,
    val dailyTarget: Int = 20,
    val grammarTarget: Int = 3,
    val grammarAvailable: Boolean = false,
    val interventionsDue: Int = 0,
    /** Today's session plan preset. */
    val planPreset: SessionPlanPreset =
        SessionPlanPreset.RECOMMENDED,
    val todayRemaining: Int = 0,
) {
    // Adds the counts of every other level, so levels due 4 and 6 give 10, and an empty list gives
    // 0.
    val otherLevelDueCount: Int get() = otherLevelDue.sumOf { it.count }
    // Looks for the task whose id is "learn"; if there is no such task, the goal counts as not
    // met.
    val dailyWordGoalMet: Boolean get() = dailyTasks.find { it.id == "learn" }?.completed ?: false
    // all() is true for an empty list, so the isNotEmpty check keeps a state with no tasks from
    // showing as finished.
    val allTasksCompleted: Boolean get() = dailyTasks.all { it.completed } && dailyTasks.isNotEmpty()
    // Recomputed on every read from totalWordCount and learnedInSource.
    val newWordsAvailable: Int get() = TodayPlanInputs.newAvailable(totalWordCount, learnedInSource)
    // True only when that count is exactly zero.
    val sourceExhausted: Boolean get() = newWordsAvailable == 0
    // Inputs for today's plan, built from this state.
    val planInputs: TodayPlanInputs get() = TodayPlanInputs(
        reviewCount = reviewCount,
        dailyTarget = dailyTarget,
        wordsLearned = wordsLearned,
        grammarAvailable = grammarAvailable,
        grammarTarget = grammarTarget,
        grammarDue = grammarDue,
        grammarLearnedToday = grammarLearnedToday,
        grammarNewAvailable = grammarNewAvailable,
        interventionsDue = interventionsDue,
        newAvailable = newWordsAvailable,
    )
}
