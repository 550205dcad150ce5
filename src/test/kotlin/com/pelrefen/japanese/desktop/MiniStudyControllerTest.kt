/*
 * The mini window's controller loads today's cards from the bundled words, and a rating
 * writes the word's progress through the main scheduler and moves on to the next card.
 */
package com.pelrefen.japanese.desktop

import com.pelrefen.japanese.data.api.StandIn
import com.pelrefen.japanese.desktop.mini.MiniStudyController
import com.pelrefen.japanese.domain.model.ReviewRating
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlinx.coroutines.runBlocking

class MiniStudyControllerTest {
    @AfterTest
    fun cleanUp() = StandIn.cleanUp()

    private fun waitFor(what: String, cond: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    @Test
    fun ratesACardAndMovesOn() {
        val app = StandIn.newApp()
        val mini = MiniStudyController(app, app.context)
        mini.loadIfEmpty()
        waitFor("the first cards") { !mini.state.value.isLoading }
        val first = assertNotNull(mini.state.value.current, "no card: ${mini.state.value.message}").word
        mini.reveal()
        mini.rate(ReviewRating.FAMILIAR)
        val s = mini.state.value
        assertEquals(1, s.index)
        assertEquals(1, s.doneThisSession)
        assertFalse(s.isRevealed)
        assertNotEquals(first.id, assertNotNull(s.current).word.id)
        waitFor("the rating to be written") { runBlocking { app.wordRepository.getProgress(first.id) } != null }
        val progress = assertNotNull(runBlocking { app.wordRepository.getProgress(first.id) })
        assertNotEquals("new", progress.status)
        // The same daily tally as the study screen counts the answer.
        waitFor("the daily tally") { runBlocking { app.sessionRecorder.getTodayStats() }?.hasStudyActivity == true }
        // Lets the rep count that follows land before the database closes.
        Thread.sleep(500)
    }
}
