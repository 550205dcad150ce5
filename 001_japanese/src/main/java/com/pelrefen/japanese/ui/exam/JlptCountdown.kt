/*
 * Computes the next JLPT session date from a calendar instant, then derives a day countdown and a
 * year-month label from it; daysLeft and label each call next separately with the same now.
 */
package com.pelrefen.japanese.ui.exam

import java.util.Calendar

/**
 * JLPT 下一场距今天的天数 + 展示用的"YYYY年M月"标签（跨年自动顺延）。
 *
 * 场次取：
 *   - 7 月的首个星期日
 *   - 12 月的首个星期日
 *
 * 特性：
 *   - [firstSunday]：将 (year, month) 对齐到该月第一个星期日。
 *   - [next]：从候选里取第一个严格晚于 [now] 的场次。
 *   - [daysLeft]：向上取整到整天。
 *   - [label]：中文年月展示。
 */
object JlptCountdown {
    /** 以 [now] 为基准，返回下一场考试的日期；候选为今年 7 月、今年 12 月、次年 7 月。 */
    fun next(now: Calendar = Calendar.getInstance()): Calendar {
        val y = now.get(Calendar.YEAR)
        val candidates = listOf(
            firstSunday(y, 7),
            firstSunday(y, 12),
            firstSunday(y + 1, 7),
        )
        // The comparison is strict and sessions start at midnight, so on an exam Sunday itself the
        // following session is returned.
        return candidates.firstOrNull { it.after(now) } ?: candidates.last()
    }

    /** 给定 [year] 与 [month]（1 起计），返回当月第一个星期日（时/分/秒均为 0）。 */
    internal fun firstSunday(year: Int, month: Int): Calendar {
        val cal = Calendar.getInstance()
        // Clearing drops the milliseconds that getInstance filled from the current time, so the
        // result is exactly midnight.
        cal.clear()
        cal.set(year, month - 1, 1, 0, 0, 0)
        val dow = cal.get(Calendar.DAY_OF_WEEK) // 1=周日 … 7=周六
        // Days forward to Sunday: a month starting on Wednesday (4) gives (1-4+7)%7 = 4, landing
        // on the 5th; a Sunday start gives 0.
        val offset = (Calendar.SUNDAY - dow + 7) % 7
        cal.add(Calendar.DATE, offset)
        return cal
    }

    /** 下一场距今的整数天数（向上取整）。 */
    fun daysLeft(now: Calendar = Calendar.getInstance()): Int {
        val next = next(now)
        val diffMs = next.timeInMillis - now.timeInMillis
        val days = (diffMs.toDouble() / (1000.0 * 60 * 60 * 24))
        // A partial day counts as a whole one, so 1.2 days left yields 2.
        return kotlin.math.ceil(days).toInt()
    }

    /** 展示用的中文标签，只给出下一场的年与月。 */
    fun label(now: Calendar = Calendar.getInstance()): String {
        val d = next(now)
        val y = d.get(Calendar.YEAR).toString()
        val m = (d.get(Calendar.MONTH) + 1).toString()
        return "${y}年${m}月"
    }
}
