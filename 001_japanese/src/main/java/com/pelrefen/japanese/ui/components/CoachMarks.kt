/*
 * Keeps onboarding-tip state in the settings preferences. A boolean under the tip id marks it
 * finished, and a date string under a derived key records the last day it was shown. shouldShow
 * combines both, so a tip appears at most once per day until it is marked done; reset clears both
 * keys.
 */
package com.pelrefen.japanese.ui.components

import com.pelrefen.japanese.AppContainer
import java.time.LocalDate

/**
 * 新手引导状态。
 */
object CoachMarks {

    /** 学习页引导 id。 */
    const val STUDY_V1 = "coach_marks_study_v1"

    private const val PREFS = "settings"

    /** 学习页 3 步引导。 */
    val studySteps: List<CoachMarkStep> = listOf(
        CoachMarkStep(
            "rating",
            title = "凭第一反应打分",
            body = "想起来了就点「认识」，没想起来就点「忘了」——不用纠结，打分只是告诉系统下次什么时候再见。"
        ),
        CoachMarkStep(
            "swipe",
            title = "左右滑动也可以",
            body = "往右滑 = 认识，往左滑 = 忘了。习惯之后比按钮快。"
        ),
        CoachMarkStep(
            "detail",
            title = "想看更多点这里",
            body = "例句、中文陷阱、记忆钩子都在详情里；卡片正面故意少放，先回忆再看。"
        )
    )

    /**
     * For id coach_marks_study_v1 the day key is coach_marks_study_v1_shown_day.
     */
    private fun dayKey(id: String) = "${id}_shown_day"

    /** 已完成（永久不再触发）；容器未初始化时视为已完成。 */
    fun isDone(id: String): Boolean =
        if (!AppContainer.isInitialized) true
        else AppContainer.getInstance().prefs(PREFS).getBoolean(id, false)

    /**
     * 触发条件：未完成 且 今天还没弹过。
     * 每个 coach mark 每天最多展示一次，直到完成才永久停止。
     */
    fun shouldShow(id: String, today: LocalDate = LocalDate.now()): Boolean {
        // isDone reports true when the container is not initialized, so the getInstance call below
        // is reached only after initialization.
        if (isDone(id)) return false
        val prefs = AppContainer.getInstance().prefs(PREFS)
        // Compares ISO date strings. A missing entry reads as null and never equals today, so a
        // tip that was never shown will show.
        return prefs.getString(dayKey(id), null) != today.toString()
    }

    /** 记录当天已展示。 */
    fun markShownToday(id: String, today: LocalDate = LocalDate.now()) {
        if (!AppContainer.isInitialized) return
        AppContainer.getInstance().prefs(PREFS).edit().putString(dayKey(id), today.toString()).apply()
    }

    /** 标记为完成（永久不再触发）。 */
    fun markDone(id: String) {
        if (!AppContainer.isInitialized) return
        AppContainer.getInstance().prefs(PREFS).edit().putBoolean(id, true).apply()
    }

    /** 清除完成态与当天已展示记录。 */
    fun reset(id: String) {
        if (!AppContainer.isInitialized) return
        AppContainer.getInstance().prefs(PREFS).edit().remove(id).remove(dayKey(id)).apply()
    }
}
