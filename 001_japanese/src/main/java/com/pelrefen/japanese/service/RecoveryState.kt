/*
 * Describes a date-driven recovery window; dayIndex is computed from startedOn and today, clamped
 * into 1..totalDays, and feeds progressSubtitle.
 */
package com.pelrefen.japanese.service

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/** 恢复窗口：日期窗口驱动（dayIndex 由起始日推算，随天数自然推进）。 */
data class RecoveryState(
    val startedOn: LocalDate,
    val until: LocalDate,
    val dailyQuota: Int,
    val pauseNew: Boolean,
) {
    /** 窗口总长（含首尾两天）。 */
    val totalDays: Int get() = ChronoUnit.DAYS.between(startedOn, until).toInt() + 1

    /** 首日按 1 起算；超过 until 后封顶在 totalDays。 */
    fun dayIndex(today: LocalDate): Int =
        (ChronoUnit.DAYS.between(startedOn, today).toInt() + 1).coerceIn(1, totalDays)

    /**
     * True through the until day inclusive, and also for dates before startedOn, since only the
     * end is checked.
     */
    fun isActive(today: LocalDate): Boolean = !today.isAfter(until)

    /** 例："恢复中 · 第 1/3 天"。 */
    fun progressSubtitle(today: LocalDate): String = "恢复中 · 第 ${dayIndex(today)}/$totalDays 天"
}
