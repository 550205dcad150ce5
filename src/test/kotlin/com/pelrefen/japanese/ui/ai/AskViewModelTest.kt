/*
 * Drives AskViewModel on the Main dispatcher after StandIn.signedInApp(). It covers the toast for
 * an empty question, the draft text carried over to a newly created view model, and a submitted
 * question that comes back as both the answer and a history entry. Every view model call and state
 * read goes through onMain. waitFor polls a condition on Main until it holds or 20 seconds pass.
 */
package com.pelrefen.japanese.ui.ai

import com.pelrefen.japanese.data.api.StandIn
import com.pelrefen.japanese.data.exam.ExamLoadState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Ask against the stand-in server: the draft outlives the screen, a question gets the server's answer. */
class AskViewModelTest {

    @AfterEach
    fun cleanUp() = StandIn.cleanUp()

    /**
     * Runs the block on Dispatchers.Main and blocks the test thread for its result, so view model
     * calls and state reads happen on the dispatcher the state is published from.
     */
    private fun <T> onMain(block: () -> T): T = runBlocking { withContext(Dispatchers.Main) { block() } }

    private fun waitFor(what: String, condition: () -> Boolean) = runBlocking {
        // A timeout, or any exception thrown while checking the condition, is turned into an
        // AssertionError that names what was awaited.
        runCatching { withTimeout(20_000) { while (!onMain(condition)) delay(20) } }
            .onFailure { throw AssertionError("timed out waiting for $what") }
    }

    @Test
    fun submitShowsTheAnswerAndTheDraftIsKeptUntilThen() {
        StandIn.signedInApp()
        val question = "「食べる」と「食う」の違いは？"
        val first = onMain { AskViewModel() }
        onMain { first.load() }
        waitFor("the ask status") { first.ui.value.gate == ExamLoadState.Ready && first.ui.value.status.isAvailable }

        // An empty question is not sent.
        onMain { first.submit() }
        assertEquals("说说你想问什么", first.ui.value.toast)
        assertNull(first.ui.value.answer)

        // A typed question survives leaving the screen: a new view model starts from the draft.
        onMain { first.setText(question) }
        // Even before load or submit is called, the second view model already holds the draft
        // typed into the first.
        val second = onMain { AskViewModel() }
        assertEquals(question, second.ui.value.text)

        onMain { second.load() }
        waitFor("the ask status") { second.ui.value.status.isAvailable }
        onMain { second.submit() }
        waitFor("the answer") { second.ui.value.answer != null }
        val answer = second.ui.value.answer!!
        assertEquals(question, answer.question)
        // The check asks only that the answer contain the question text; orEmpty turns a null
        // answer into a failed check rather than an exception.
        assertTrue(answer.answer.orEmpty().contains(question), "stand-in answer: ${answer.answer}")
        // A successful submit clears the input field.
        assertEquals("", second.ui.value.text)
        waitFor("the history to list the question") { second.ui.value.history.any { it.question == question } }
        // Once sent, the draft is gone.
        assertEquals("", onMain { AskViewModel() }.ui.value.text)
    }
}
