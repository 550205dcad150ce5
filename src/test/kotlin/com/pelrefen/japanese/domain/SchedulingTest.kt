/*
 * Checks the review schedulers. It covers the SM-2 calculator's interval, ease and status on
 * success, failure and slow answers, and the FSRS scheduler for new, recalled and forgotten cards,
 * including its parameter check. It also covers the preview that shows each rating's interval
 * before the user answers. Each call takes the card's current values and returns the next ones,
 * with nothing shared between calls.
 */
package com.pelrefen.japanese.domain

import com.pelrefen.japanese.data.db.entity.GuestWordProgress
import com.pelrefen.japanese.domain.algorithm.FSRSCard
import com.pelrefen.japanese.domain.algorithm.FSRSGrade
import com.pelrefen.japanese.domain.algorithm.FSRSScheduler
import com.pelrefen.japanese.domain.algorithm.ReviewAlgorithm
import com.pelrefen.japanese.domain.algorithm.ReviewIntervalPreview
import com.pelrefen.japanese.domain.algorithm.SpacedRepetitionCalculator
import com.pelrefen.japanese.domain.model.ReviewRating
import java.time.LocalDateTime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class SchedulingTest {

    @Test
    fun sm2GrowsIntervalOnSuccessAndResetsOnFailure() {
        // Quality 5 raises ease by 0.1, from 2.5 to 2.6; this third success gives a 15-day
        // interval and the status mastered.
        val third = SpacedRepetitionCalculator.calculate(quality = 5, easeFactor = 2.5, intervalDays = 6, repetitions = 2)
        assertEquals(2.6, third.easeFactor, 1e-9)
        assertEquals(15, third.intervalDays)
        assertEquals(3, third.repetitions)
        assertEquals("mastered", third.status)

        // Quality 2 counts as a failure: repetitions reset to 0 and the interval to 1 day, while
        // ease stays at the SM-2 floor of 1.3.
        val failed = SpacedRepetitionCalculator.calculate(quality = 2, easeFactor = 1.3, intervalDays = 40, repetitions = 7)
        assertEquals(1.3, failed.easeFactor, 1e-9)
        assertEquals(1, failed.intervalDays)
        assertEquals(0, failed.repetitions)
        assertEquals("learning", failed.status)

        // With the speed gate on, a 3000 ms average response keeps the same 15-day interval but
        // lowers the status to fuzzy.
        val slow = SpacedRepetitionCalculator.calculate(5, 2.5, 6, 2, avgResponseMs = 3000, speedGateEnabled = true)
        assertEquals("fuzzy", slow.status)
        assertEquals(15, slow.intervalDays)
    }

    @Test
    fun fsrsSchedulesNewRecalledAndForgottenCards() {
        // A card with no FSRS state yet, graded GOOD, gets 3 days and counts its first repetition.
        val fresh = FSRSScheduler.schedule(FSRSGrade.GOOD, card = null, elapsedDays = 0, repetitions = 0)
        assertEquals(3, fresh.intervalDays)
        assertEquals(1, fresh.repetitions)
        assertEquals("fuzzy", fresh.status)

        val card = FSRSCard(stability = 10.0, difficulty = 5.0)
        val recalled = FSRSScheduler.schedule(FSRSGrade.GOOD, card, elapsedDays = 10, repetitions = 3)
        assertTrue(recalled.card.stability > 10.0)
        assertTrue(recalled.intervalDays > 10)
        assertEquals("mastered", recalled.status)

        // AGAIN resets repetitions and sets a 1-day interval; stability does not rise and
        // difficulty rises above 5.0.
        val forgotten = FSRSScheduler.schedule(FSRSGrade.AGAIN, card, elapsedDays = 10, repetitions = 3)
        assertEquals(1, forgotten.intervalDays)
        assertEquals(0, forgotten.repetitions)
        assertTrue(forgotten.card.stability <= 10.0)
        assertTrue(forgotten.card.difficulty > 5.0)

        // A parameter array of five values is rejected with IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> {
            FSRSScheduler.schedule(FSRSGrade.GOOD, null, 0, 0, parameters = DoubleArray(5))
        }
    }

    @Test
    fun previewRunsTheChosenAlgorithmAndKeepsSameDaySchedule() {
        val now = LocalDateTime.of(2026, 3, 1, 9, 0)
        // For a word with no progress, SM-2 previews 1 day for both AGAIN and EASY, while FSRS
        // gives EASY 16 days.
        val sm2 = ReviewIntervalPreview.intervalDays(null, ReviewAlgorithm.SM2, now = now)
        assertEquals(1, sm2[ReviewRating.AGAIN])
        assertEquals(1, sm2[ReviewRating.EASY])

        val fsrs = ReviewIntervalPreview.intervalDays(null, ReviewAlgorithm.FSRS, now = now)
        assertEquals(1, fsrs[ReviewRating.AGAIN])
        assertEquals(16, fsrs[ReviewRating.EASY])

        val reviewedThisMorning = GuestWordProgress(
            wordId = 1, status = "fuzzy", intervalDays = 3, repetitions = 1,
            lastReviewedAt = "2026-03-01T08:00:00", nextReviewAt = "2026-03-02T21:00:00",
        )
        // Reviewed at 08:00 today and next due 36 hours after now, the card keeps its existing
        // schedule: FAMILIAR previews 2 days while AGAIN still gives 1.
        val kept = ReviewIntervalPreview.intervalDays(reviewedThisMorning, ReviewAlgorithm.SM2, now = now)
        assertEquals(2, kept[ReviewRating.FAMILIAR])
        assertEquals(1, kept[ReviewRating.AGAIN])
    }
}
