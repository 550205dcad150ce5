/*
 * Computes the days left until the next exam and builds the line shown for it. line calls
 * daysRemaining, which first checks the enabled flag. It then prefers a valid stored override from
 * overrideDate and falls back to nextExamDate. Every step takes today as a parameter, so results
 * depend only on the inputs and the store.
 */
package com.pelrefen.japanese.service

import com.pelrefen.japanese.platform.KeyValueStore
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeParseException
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters

/**
 * "Days to the next JLPT exam" counter. JLPT is held twice a year — early July
 * and early December — so the next date is simply "the next first-Sunday of
 * July/December on or after today". A user-chosen date stored under
 * [DATE_KEY] takes precedence.
 *
 * Pure, deterministically testable helpers — all date math takes "today" as a
 * parameter, defaulting to [LocalDate.now].
 */
object ExamCountdown {

    /**
     * Month numbers passed to LocalDate.of; their order does not matter because nextExamDate sorts
     * the candidates.
     */
    val EXAM_MONTHS = listOf(7, 12)

    /** Persisted "YYYY-MM-DD" user-chosen exam date override; blank/absent when unset. */
    const val DATE_KEY = "exam_date"

    /** Persisted Boolean toggle (default true) for showing the countdown. */
    const val ENABLED_KEY = "exam_countdown_enabled"

    /** Only show the countdown once the exam is within this many days. */
    const val SHOW_WITHIN_DAYS = 180

    /**
     * Starts from day 1 and moves forward to the first Sunday, so when day 1 is itself a Sunday
     * that day is returned.
     */
    fun firstSunday(year: Int, month: Int): LocalDate =
        LocalDate.of(year, month, 1).with(TemporalAdjusters.firstInMonth(DayOfWeek.SUNDAY))

    /** The next JLPT exam date on or after [today] (first-Sunday of July or December). */
    fun nextExamDate(today: LocalDate = LocalDate.now()): LocalDate? {
        // Adding next year's months means a candidate on or after today exists even after this
        // year's December exam, so firstOrNull always finds one.
        val candidates = EXAM_MONTHS.map { firstSunday(today.year, it) } +
            EXAM_MONTHS.map { firstSunday(today.year + 1, it) }
        // Using !isBefore keeps today itself, so on exam day the date returned is today and the
        // countdown reads zero.
        return candidates.sorted().firstOrNull { !it.isBefore(today) }
    }

    /**
     * A user-chosen exam date override, or null when unset/blank/unparseable
     * or already before [today].
     */
    fun overrideDate(prefs: KeyValueStore, today: LocalDate = LocalDate.now()): LocalDate? {
        val raw = prefs.getString(DATE_KEY, null)?.takeIf { it.isNotBlank() } ?: return null
        return try {
            // LocalDate.parse expects ISO yyyy-MM-dd; a past override yields null here, so
            // daysRemaining falls back to the official date.
            LocalDate.parse(raw).takeIf { !it.isBefore(today) }
        } catch (_: DateTimeParseException) {
            null
        }
    }

    /** Days until the active exam date (override or next official), or null if disabled/no exam date. */
    fun daysRemaining(prefs: KeyValueStore, today: LocalDate = LocalDate.now()): Int? {
        if (!prefs.getBoolean(ENABLED_KEY, true)) return null
        val target = overrideDate(prefs, today) ?: nextExamDate(today) ?: return null
        // DAYS.between counts whole days with today as zero, so a target tomorrow gives 1.
        return ChronoUnit.DAYS.between(today, target).toInt().takeIf { d -> d >= 0 }
    }

    /**
     * The displayable countdown line for [level] (e.g. "N3"), or null when
     * the countdown is disabled, has no exam date, or the exam is more than
     * [SHOW_WITHIN_DAYS] days away.
     */
    fun line(level: String, prefs: KeyValueStore, today: LocalDate = LocalDate.now()): String? {
        val days = daysRemaining(prefs, today) ?: return null
        // At exactly 180 days the line is still shown; at 181 it returns null.
        if (days > SHOW_WITHIN_DAYS) return null
        return when (days) {
            0 -> "今天就是 $level 考试日，加油"
            1 -> "距离 $level 还有 1 天"
            else -> "距离 $level 还有 $days 天"
        }
    }
}
