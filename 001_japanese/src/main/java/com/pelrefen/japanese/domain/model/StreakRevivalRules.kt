/*
 * Decides whether a broken streak can be revived, and keeps the revival bonus counted only while
 * the revival date lies inside the current unbroken chain; eligibility() gates it, bonus() sizes
 * it and effectiveStreak() applies it.
 */
package com.pelrefen.japanese.domain.model

import java.time.LocalDate
import java.time.ZonedDateTime
import kotlin.math.max

object StreakRevivalRules {

    /**
     * 复原可用性。判定顺序：窗口外 → 已用 → 遗失连签太短 → 连签完好，均不满足时可复原。
     */
    fun eligibility(
        now: ZonedDateTime,
        window: StreakRevivalWindow,
        used: Boolean,
        currentStreak: Int,
        bestStreak: Int,
        minLostStreak: Int,
    ): StreakRevivalEligibility = when {
        !window.contains(now) -> StreakRevivalEligibility.NotInWindow
        used -> StreakRevivalEligibility.AlreadyUsed
        // Checked before the intact test, so a short best streak reports TooShort even when
        // current equals best.
        bestStreak < minLostStreak -> StreakRevivalEligibility.TooShort
        currentStreak >= bestStreak -> StreakRevivalEligibility.StreakIntact
        else -> StreakRevivalEligibility.Eligible(lostStreak = bestStreak)
    }

    /**
     * 复原加成 = best - current（不小于 0）。
     */
    fun bonus(bestStreak: Int, currentStreak: Int): Int = max(0, bestStreak - currentStreak)

    /**
     * 加成此刻是否有效：当前连签链非空，且复原日期落在这条链的起止日期之内。
     */
    fun bonusStillValid(rawStreak: Int, chainEndsToday: Boolean, revivedOn: LocalDate, today: LocalDate): Boolean {
        if (rawStreak <= 0) return false
        // A chain not ending today ends yesterday; e.g. rawStreak 3, today the 10th, not ending
        // today, spans the 7th to the 9th inclusive.
        val end = if (chainEndsToday) today else today.minusDays(1)
        val chainStart = end.minusDays((rawStreak - 1).toLong())
        return !revivedOn.isBefore(chainStart) && !revivedOn.isAfter(end)
    }

    /** 加成有效 → raw+bonus；否则 → raw 照旧 */
    fun effectiveStreak(rawStreak: Int, chainEndsToday: Boolean, bonus: Int, revivedOn: LocalDate?, today: LocalDate): Int =
        if (bonus > 0 && revivedOn != null && bonusStillValid(rawStreak, chainEndsToday, revivedOn, today)) {
            rawStreak + bonus
        } else {
            rawStreak
        }
}
