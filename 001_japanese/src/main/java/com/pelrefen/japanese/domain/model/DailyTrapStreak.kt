/*
 * Records the daily answers as an immutable value. Each change returns a copy. recording updates
 * the streak, the totals and a rolling map of recent results. expiring resets a streak that was
 * broken by a missed day. Date keys are compared as strings, which matches date order when they
 * use the fixed-width form that dateKey produces.
 */
package com.pelrefen.japanese.domain.model

import kotlin.math.max
import kotlin.math.roundToInt

data class DailyTrapStreak(
    val current: Int = 0,
    val best: Int = 0,
    val lastDateKey: String? = null,
    val totalAnswered: Int = 0,
    val totalCorrect: Int = 0,
    /** 最近 N 天的结果（date → correct）。 */
    val recentDays: Map<String, Boolean> = emptyMap(),
    /** 首次作答的日期。 */
    val historyStartDateKey: String? = null,
) {
    /** 在 [todayKey] 记录一次作答，返回新的 streak。 */
    fun recording(correct: Boolean, todayKey: String, yesterdayKey: String): DailyTrapStreak {
        // The streak only carries on if the last answer was exactly yesterday; a second answer on
        // the same day restarts it at 1 or 0.
        val continues = lastDateKey == yesterdayKey && current > 0
        val nextCurrent = if (correct) {
            if (continues) current + 1 else 1
        } else {
            0
        }
        // Answering again on the same day overwrites that day's entry instead of adding a new one.
        val newDays = trimHistory(recentDays + (todayKey to correct))
        return copy(
            current = nextCurrent,
            best = max(best, nextCurrent),
            lastDateKey = todayKey,
            totalAnswered = totalAnswered + 1,
            totalCorrect = totalCorrect + if (correct) 1 else 0,
            recentDays = newDays,
            historyStartDateKey = historyStartDateKey ?: todayKey,
        )
    }

    fun result(on: String): Boolean? = recentDays[on]

    /** [dateKey] 是否早于首次作答日期；还没有作答过时一律返回 true。 */
    fun isBeforeHistory(dateKey: String): Boolean {
        val start = historyStartDateKey ?: return true
        return dateKey < start
    }

    /** 上次作答既不是今天也不是昨天时，当前连胜归零。 */
    fun expiring(todayKey: String, yesterdayKey: String): DailyTrapStreak {
        // Leaves best untouched; a state with no answers yet is returned unchanged.
        val last = lastDateKey ?: return this
        return if (current > 0 && last != todayKey && last != yesterdayKey) {
            copy(current = 0)
        } else {
            this
        }
    }

    val accuracyPercent: Int
        get() = if (totalAnswered > 0) ((totalCorrect * 100.0) / totalAnswered).roundToInt() else 0

    companion object {
        val EMPTY = DailyTrapStreak()
        const val HISTORY_WINDOW = 14

        /** 仅保留日期最新的 [HISTORY_WINDOW] 天，防止无限增长。 */
        fun trimHistory(days: Map<String, Boolean>): Map<String, Boolean> {
            if (days.size <= HISTORY_WINDOW) return days
            // 删掉最旧的，保留近 N 天
            val keep = days.keys.sorted().takeLast(HISTORY_WINDOW).toSet()
            return days.filterKeys { it in keep }
        }
    }
}
