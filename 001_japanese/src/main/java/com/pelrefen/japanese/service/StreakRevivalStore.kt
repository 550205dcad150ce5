/*
 * Keeps the streak revival bonus day count and date in the "settings" preferences, plus a copy in
 * memory that callers read. load fills that copy from storage, write saves to storage and then
 * updates the copy, and setForTesting changes only memory.
 */
package com.pelrefen.japanese.service

import com.pelrefen.japanese.platform.PlatformContext

import java.time.LocalDate

/**
 * 持久化的"连胜复活"状态：复活天数与日期分别存放在 `settings` 偏好中，
 * 并在进程内保留一份快照。
 */
object StreakRevivalStore {
    /**
     * Volatile, so a value set on one thread is visible to readers on other threads.
     */
    @Volatile var bonusDays: Int = 0
        private set
    @Volatile var bonusDate: LocalDate? = null
        private set

    private const val PREFS = "settings"
    const val KEY_BONUS_DAYS = "streak_revival_bonus_days"
    const val KEY_BONUS_DATE = "streak_revival_bonus_date"

    /** 从偏好设置加载快照；日期无法解析时视为无。 */
    fun load(context: PlatformContext) {
        val store = context.prefs(PREFS)
        bonusDays = store.getInt(KEY_BONUS_DAYS, 0)
        // The date is stored in ISO form by toString and read back with LocalDate.parse. Text that
        // cannot be parsed becomes null, but the day count is still kept.
        bonusDate = store.getString(KEY_BONUS_DATE, null)
            ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
    }

    /** 持久化复活状态并更新快照。 */
    fun write(context: PlatformContext, days: Int, date: LocalDate) {
        context.prefs(PREFS)
            .edit()
            .putInt(KEY_BONUS_DAYS, days)
            .putString(KEY_BONUS_DATE, date.toString())
            .apply()
        // The snapshot changes only after the preference edit has been queued.
        bonusDays = days
        bonusDate = date
    }

    /** 仅测试用：设置内存快照（跳过偏好设置）。 */
    fun setForTesting(days: Int, date: LocalDate?) {
        bonusDays = days
        bonusDate = date
    }
}
