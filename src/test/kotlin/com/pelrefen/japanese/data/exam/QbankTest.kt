/*
 * A question-bank answer through the app's QbankRepository against the stand-in content
 * server, signed in through the content-site login bridge.
 */
package com.pelrefen.japanese.data.exam

import com.pelrefen.japanese.data.api.StandIn
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class QbankTest {
    @AfterTest
    fun cleanUp() = StandIn.cleanUp()

    @Test
    fun anAnswerIsCheckedRecordedAndListed() = runBlocking {
        StandIn.signedInApp()
        val bank = QbankRepository.banks().categories.orEmpty().flatMap { it.banks.orEmpty() }.first()
        val batch = QbankRepository.fetchQuestions(bank.slug, QbankMode.RANDOM, null, null, null, 2)
        val session = assertNotNull(batch.sessionId)
        val q = batch.questionList.first()
        assertTrue(q.optionList.size > 1)
        // The answer is not sent with the question.
        assertNull(q.correctIndex)

        val result = QbankRepository.answer(session, q.id, 0, QbankConfidence.SURE, null, 4_000, false)
        assertTrue(result.correctIdx in q.optionList.indices)
        assertEquals(result.correctIdx == 0, result.correct)
        assertNotNull(result.crowd)
        assertFalse(result.duplicate ?: false)
        // A second answer to the same question in the session is a duplicate and keeps the verdict.
        val again = QbankRepository.answer(session, q.id, result.correctIdx, QbankConfidence.SURE, null, 1_000, false)
        assertTrue(again.duplicate ?: false)

        val wrong = QbankRepository.list(QbankListKind.WRONG, null, null).questionList.map { it.id }
        assertEquals(!result.correct, q.id in wrong)
    }
}
