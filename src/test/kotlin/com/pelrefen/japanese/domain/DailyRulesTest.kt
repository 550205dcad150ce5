/*
 * Checks the daily rules in the domain model: which trap word a date yields and how its quiz is
 * built, how the daily trap streak advances or breaks, when a lost streak can be revived and how
 * the revival bonus counts, and how long the onboarding checklist stays visible. Each test builds
 * plain values, calls the rule objects directly and asserts on what they return. No state is
 * shared between tests.
 */
package com.pelrefen.japanese.domain

import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.domain.model.DailyTrapPicker
import com.pelrefen.japanese.domain.model.DailyTrapStreak
import com.pelrefen.japanese.domain.model.OnboardingChecklistPolicy
import com.pelrefen.japanese.domain.model.StreakRevivalEligibility
import com.pelrefen.japanese.domain.model.StreakRevivalRules
import com.pelrefen.japanese.domain.model.StreakRevivalWindow
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.ZonedDateTime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class DailyRulesTest {

    /**
     * Builds a minimal N5 word from the given id, meaning and trap text; every other field is
     * fixed or null, so the pool entries differ only in these three values.
     */
    private fun word(id: Long, meaning: String, trap: String?) = Word(
        id = id, jlptLevel = "N5", kanji = "字$id", kana = "じ", romaji = "ji", primaryMeaning = meaning,
        partOfSpeech = "名", chineseTrap = trap, memoryHook = null, audioUrl = null, strokeData = null,
        frequency = null, jlptFrequency = null,
    )

    @Test
    fun dailyTrapPuzzleIsFixedPerDayAndNeverRepeatsWithinARound() {
        val pool = listOf(
            word(1, "丈夫", "中文的丈夫是husband"), word(2, "结实", "中文意思是坚固"),
            word(3, "手纸", "中文是厕纸"), word(4, "信", "中文的信是letter"),
            word(5, "汽车", "中文的汽车是car"), word(6, "相同", "无陷阱"),
        )
        val day = LocalDate.of(2026, 5, 4)
        val puzzle = DailyTrapPicker.makePuzzle(pool, day)!!
        // Reversing the pool must give an equal puzzle, so the pick for a date depends on the day
        // and the set of words, not on their order in the list.
        assertEquals(puzzle, DailyTrapPicker.makePuzzle(pool.reversed(), day))
        // The puzzle offers three distinct options, and the word's own primaryMeaning sits at
        // correctIndex.
        assertEquals(3, puzzle.options.toSet().size)
        assertEquals(puzzle.word.primaryMeaning, puzzle.options[puzzle.correctIndex])
        // The sixth word, whose trap text differs in kind from the other five, must not be the
        // puzzle word on this day.
        assertNotEquals(6L, puzzle.word.id)

        // From this start date, each of the next five days must yield a different word id, so no
        // word repeats within that run.
        val start = LocalDate.of(2026, 1, 1).plusDays(5L * 10)
        val roundWords = (0L until 5).map { DailyTrapPicker.makePuzzle(pool, start.plusDays(it))!!.word.id }
        assertEquals(5, roundWords.toSet().size)

        // A pool of three words, one of them the sixth, yields null instead of a puzzle.
        assertNull(DailyTrapPicker.makePuzzle(pool.take(2) + pool.last(), day))
        // A level's pool takes in every easier level as well, ordered from N5 up to the given
        // level.
        assertEquals(listOf("N5", "N4", "N3"), DailyTrapPicker.poolLevels("N3"))
    }

    @Test
    fun dailyTrapStreakContinuesOnlyFromYesterday() {
        // recording takes the result, today's date and yesterday's date as ISO strings; from
        // EMPTY, a correct answer starts the streak at 1.
        val first = DailyTrapStreak.EMPTY.recording(true, "2026-05-01", "2026-04-30")
        val second = first.recording(true, "2026-05-02", "2026-05-01")
        assertEquals(2, second.current)
        // The last play was 2 May and yesterday is 4 May, so the run is broken: current restarts
        // at 1 while best keeps 2.
        val afterGap = second.recording(true, "2026-05-05", "2026-05-04")
        assertEquals(1, afterGap.current)
        assertEquals(2, afterGap.best)
        // A wrong answer drops current to 0 even when played on the day after the last play.
        assertEquals(0, afterGap.recording(false, "2026-05-06", "2026-05-05").current)
        // The last play was 2 May but yesterday is 3 May, so by 4 May the streak has expired to 0.
        assertEquals(0, second.expiring("2026-05-04", "2026-05-03").current)
        // Two correct answers out of two give 100 percent.
        assertEquals(100, second.accuracyPercent)
    }

    @Test
    fun streakRevivalChecksWindowUseLengthAndChain() {
        val start = ZonedDateTime.of(2026, 2, 1, 0, 0, 0, 0, ZoneOffset.UTC)
        // The window runs from 1 Feb to 4 Feb, both at midnight UTC, and inside falls on 2 Feb.
        val window = StreakRevivalWindow("w", start, start.plusDays(3), "t", "s")
        val inside = start.plusDays(1)
        // The reported lostStreak equals bestStreak, 12, because current 1 is below it and 12
        // meets minLostStreak 3.
        assertEquals(StreakRevivalEligibility.Eligible(lostStreak = 12),
            StreakRevivalRules.eligibility(inside, window, used = false, currentStreak = 1, bestStreak = 12, minLostStreak = 3))
        // The end instant itself counts as outside, so the window is half-open.
        assertEquals(StreakRevivalEligibility.NotInWindow,
            StreakRevivalRules.eligibility(start.plusDays(3), window, false, 1, 12, 3))
        assertEquals(StreakRevivalEligibility.AlreadyUsed, StreakRevivalRules.eligibility(inside, window, true, 1, 12, 3))
        // A best streak of 2 is below minLostStreak 3, so there is too little to revive.
        assertEquals(StreakRevivalEligibility.TooShort, StreakRevivalRules.eligibility(inside, window, false, 2, 2, 3))
        // Current equals best, so no streak was lost.
        assertEquals(StreakRevivalEligibility.StreakIntact, StreakRevivalRules.eligibility(inside, window, false, 12, 12, 3))

        val today = LocalDate.of(2026, 2, 10)
        // With a current streak of 3 on 10 Feb, a revival on 8 Feb (the first day of that run)
        // adds the bonus 8, giving 11. A revival on 7 Feb, one day earlier, adds nothing and the
        // streak stays 3.
        assertEquals(11, StreakRevivalRules.effectiveStreak(3, true, bonus = 8, revivedOn = LocalDate.of(2026, 2, 8), today = today))
        assertEquals(3, StreakRevivalRules.effectiveStreak(3, true, bonus = 8, revivedOn = LocalDate.of(2026, 2, 7), today = today))
        // A current streak already above the best earns no bonus.
        assertEquals(0, StreakRevivalRules.bonus(bestStreak = 4, currentStreak = 9))
    }

    @Test
    fun onboardingChecklistShowsForItsFirstWeekOnly() {
        val installed = Instant.parse("2026-01-01T00:00:00Z")
        // Six days and 23 hours after install the checklist still shows; at exactly seven days it
        // no longer does.
        assertTrue(OnboardingChecklistPolicy.shouldShow(installed, installed.plus(Duration.ofHours(6 * 24 + 23)), false, false))
        assertFalse(OnboardingChecklistPolicy.shouldShow(installed, installed.plus(Duration.ofDays(7)), false, false))
        // With no install time, only the dismissed and all-done flags decide, and either one hides
        // the checklist.
        assertFalse(OnboardingChecklistPolicy.shouldShow(null, installed, isDismissed = true, isAllDone = false))
        assertFalse(OnboardingChecklistPolicy.shouldShow(null, installed, isDismissed = false, isAllDone = true))
        assertTrue(OnboardingChecklistPolicy.shouldShow(null, installed, isDismissed = false, isAllDone = false))
    }
}
