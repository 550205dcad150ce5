/*
 * The question bank, grammar and suggestion jobs through their screens' view models, on
 * the app's own data code, against the stand-in server (one per test JVM, see StandIn) and the
 * bundled grammar content.
 */
package com.pelrefen.japanese.ui.exam

import androidx.compose.runtime.mutableStateOf
import androidx.room.useReaderConnection
import androidx.room.useWriterConnection
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.api.StandIn
import com.pelrefen.japanese.data.exam.ExamLoadState
import com.pelrefen.japanese.data.exam.GrammarRating
import com.pelrefen.japanese.data.exam.LocalGrammarSource
import com.pelrefen.japanese.data.exam.QbankConfidence
import com.pelrefen.japanese.data.exam.QbankListKind
import com.pelrefen.japanese.data.exam.QbankMode
import com.pelrefen.japanese.data.exam.QbankRepository
import com.pelrefen.japanese.data.report.ContentReportTarget
import com.pelrefen.japanese.ui.grammar.GrammarClusterViewModel
import com.pelrefen.japanese.ui.grammar.GrammarStudyViewModel
import com.pelrefen.japanese.ui.grammar.StudyPhase
import com.pelrefen.japanese.ui.grammar.onOptionPicked
import com.pelrefen.japanese.ui.report.ContentReportViewModel
import com.pelrefen.japanese.ui.report.ReportCenterViewModel
import com.pelrefen.japanese.ui.report.SuggestionBoardViewModel
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class ExamGrammarReportTest {
    @AfterTest
    fun cleanUp() = StandIn.cleanUp()

    /** Waits (on the view model's own dispatcher) until the state satisfies [cond]. */
    private suspend fun <T> StateFlow<T>.until(cond: (T) -> Boolean): T = withTimeout(15_000) { first(cond) }

    @Test
    fun practiceSessionAnswersFinishesAndScores() = runBlocking {
        StandIn.signedInApp()
        // limit = 2 keeps the session to two questions, and tickerEnabled = false builds the view
        // model without its ticker.
        val vm = QbankPracticeViewModel(QbankEntry.Questions("n3", QbankMode.RANDOM, limit = 2), tickerEnabled = false)
        vm.load()
        // Waiting for a ready state with questions also gives a session id, which must be positive
        // before any answer is sent.
        val ready = vm.ui.until { it.state.isReady() && it.questions.isNotEmpty() }
        assertTrue(ready.sessionId > 0)

        // First question: option 0, sure.
        vm.choose(0)
        vm.pickConfidence(QbankConfidence.SURE)
        val first = assertNotNull(vm.ui.until { it.phase == PracticePhase.RESULT && it.result != null }.result)
        // Second question: option 1, unsure.
        vm.next()
        // next moves to index 1, and waiting for a phase other than RESULT there keeps the
        // following choose from landing on the first question's result.
        vm.ui.until { it.index == 1 && it.phase != PracticePhase.RESULT }
        vm.choose(1)
        vm.pickConfidence(QbankConfidence.UNSURE)
        val second = assertNotNull(vm.ui.until { it.phase == PracticePhase.RESULT && it.index == 1 && it.result != null }.result)

        vm.finish()
        val result = assertNotNull(vm.ui.until { it.finishResult != null }.finishResult)
        // Which options are right is not known in advance, so the expected counts come from the
        // two verdicts; only the first answer was SURE, so only it can count as solid.
        val correct = listOf(first, second).count { it.correct }
        val solid = if (first.correct) 1 else 0
        assertEquals(2, result.answeredCount)
        assertEquals(correct, result.correctCount)
        assertEquals(solid, result.solidCount)
        // The result page shows these figures.
        assertEquals(correct * 50, result.accuracyPct)
        assertEquals(solid * 50, result.masteryPct)
        // A null duration becomes -1 and fails the check.
        assertTrue((result.durationSec ?: -1) >= 0)
    }

    @Test
    fun wrongListAndNotesRoundTrip() = runBlocking {
        StandIn.signedInApp()
        val vm = QbankPracticeViewModel(QbankEntry.Questions("n3", QbankMode.RANDOM, limit = 1), tickerEnabled = false)
        vm.load()
        // limit = 1 gives a single question, so the wrong list and the notes list can hold at most
        // this one.
        val q = assertNotNull(vm.ui.until { it.state.isReady() && it.current != null }.current)
        vm.choose(0)
        vm.pickConfidence(QbankConfidence.SURE)
        val r = assertNotNull(vm.ui.until { it.result != null }.result)
        // Which option is right is not known before answering, so the wrong list follows the verdict.
        vm.saveNote("  静かな図書館  ")
        vm.ui.until { it.toast != null }

        // The WRONG review list must total 1 and name only n3 when the answer was wrong, and 0
        // when it was right.
        val wrong = QbankReviewBanksViewModel(ReviewBanksKind.WRONG)
        wrong.load()
        // Any state other than Loading ends the wait.
        val banks = wrong.ui.until { it.state !is ExamLoadState.Loading }
        if (r.correct) {
            assertEquals(0, banks.total)
        } else {
            assertEquals(1, banks.total)
            assertEquals(listOf("n3"), banks.banks.map { it.slug })
            assertTrue(q.id in QbankRepository.list(QbankListKind.WRONG, "n3", null).questionList.map { it.id })
        }

        val notes = QbankNotesViewModel()
        notes.load()
        val listed = notes.ui.until { it.state.isReady() }.items
        // Exactly one note is listed, keyed by the question that was answered and holding the
        // trimmed text.
        assertEquals(listOf(q.id to "静かな図書館"), listed.map { it.question.id to it.note })
        // Saving non-blank text replaces the note, and the 已保存 toast marks that the save has
        // finished.
        notes.save(q.id, "改: 前より静かでない")
        notes.ui.until { it.toast == "已保存" }
        assertEquals("改: 前より静かでない", QbankRepository.list(QbankListKind.NOTES, null, null).questionList.single().note)
        // A note made only of spaces deletes it instead: the toast becomes 已删除, and both the view
        // model's list and the repository's list end up empty.
        notes.save(q.id, "   ")
        val emptied = notes.ui.until { it.toast == "已删除" }
        assertTrue(emptied.items.isEmpty())
        assertTrue(QbankRepository.list(QbankListKind.NOTES, null, null).questionList.isEmpty())
    }

    /**
     * Reads the stored status and next review time for one grammar point straight from
     * guest_grammar_progress; next_review_at may be NULL, which is returned as null.
     */
    private suspend fun progress(app: AppContainer, grammarId: Int): Pair<String, String?> =
        app.database.useReaderConnection { c ->
            c.usePrepared("SELECT status, next_review_at FROM guest_grammar_progress WHERE grammar_id = ?") { st ->
                st.bindLong(1, grammarId.toLong())
                // A missing row means the rating never reached the table, so the check fails with
                // the grammar id instead of reading columns from a statement that has no row.
                check(st.step()) { "no progress row for $grammarId" }
                st.getText(0) to (if (st.isNull(1)) null else st.getText(1))
            }
        }

    @Test
    fun grammarReviewRatesAndReschedules() = runBlocking {
        // These grammar tests use StandIn.newApp and LocalGrammarSource on that app's database,
        // which is the database the progress helper reads from.
        val app = StandIn.newApp()
        val source = LocalGrammarSource(app.database)
        // A first study run on a new point puts it on the schedule.
        val study = GrammarStudyViewModel("study", "N5", limit = 1, source = source, lessonsEnabled = false)
        // ui.value is read straight after each loadNow, pickNow and rateNow call, with no waiting
        // in between.
        study.loadNow()
        val card = assertNotNull(study.ui.value.current)
        // Picking one of acceptedChoiceIds is a right answer, so the KNOWN rating follows a
        // correct pick.
        study.pickNow(card.acceptedChoiceIds.first())
        study.rateNow(GrammarRating.KNOWN)
        assertEquals(StudyPhase.FINISHED, study.ui.value.phase)
        val (status, firstDue) = progress(app, card.grammarId)
        assertTrue(status != "new")
        // next_review_at is compared as text against today's ISO date (yyyy-MM-dd); a timestamp in
        // the same format that starts with a later day sorts after it.
        assertTrue(assertNotNull(firstDue) > java.time.LocalDate.now().toString())

        // Made due, it comes back in the review run; rating it again moves it further out.
        app.database.useWriterConnection { c ->
            c.usePrepared("UPDATE guest_grammar_progress SET next_review_at = '2000-01-01 00:00:00' WHERE grammar_id = ?") { st ->
                st.bindLong(1, card.grammarId.toLong()); st.step()
            }
        }
        // With a null level, the review run must return only the point that was made due above.
        val review = GrammarStudyViewModel("review", null, source = source, lessonsEnabled = false)
        review.loadNow()
        assertEquals(listOf(card.grammarId), review.ui.value.cards.map { it.grammarId })
        val again = assertNotNull(review.ui.value.current)
        review.pickNow(again.acceptedChoiceIds.first())
        review.rateNow(GrammarRating.KNOWN)
        // rightCount of 1 confirms the pick in the review run was counted as right.
        assertEquals(1, review.ui.value.rightCount)
        val secondDue = assertNotNull(progress(app, card.grammarId).second)
        assertTrue(secondDue > java.time.LocalDate.now().toString())
        // The text comparison matches time order for this format, so the second due time must be
        // at least the first.
        assertTrue(secondDue >= firstDue)
    }

    @Test
    fun localClusterDrillGradesItsQuestions() = runBlocking {
        val app = StandIn.newApp()
        val source = LocalGrammarSource(app.database)
        // A cluster with two or more points; the drill asks only between learned points.
        val (clusterId, members) = app.database.useReaderConnection { c ->
            c.usePrepared("SELECT cluster_id, grammar_id FROM grammar_lessons WHERE cluster_id IS NOT NULL ORDER BY cluster_id, cluster_order") { st ->
                val rows = mutableListOf<Pair<Long, Long>>()
                while (st.step()) rows += st.getLong(0) to st.getLong(1)
                rows.groupBy({ it.first }, { it.second }).entries.first { it.value.size >= 2 }.toPair()
            }
        }
        // Before any rating the drill is empty, because none of the members has been learned yet.
        val locked = GrammarClusterViewModel(clusterId, source).also { it.reloadNow() }.ui.value.detail
        assertTrue(assertNotNull(locked).drill.isEmpty())
        // Rating every member KNOWN directly through the source, then building a new view model,
        // reloads the detail with the members learned.
        members.forEach { source.rate(it.toInt(), GrammarRating.KNOWN, false, null) }

        val detail = assertNotNull(GrammarClusterViewModel(clusterId, source).also { it.reloadNow() }.ui.value.detail)
        assertTrue(detail.drill.isNotEmpty())
        // Right picks count once each; a wrong pick, and a second pick on the same question, add nothing.
        val right = mutableStateOf(0)
        // Question 0 first gets a wrong option and every later question a right one; each question
        // then gets a second, right pick that must change nothing.
        detail.drill.forEachIndexed { i, q ->
            assertTrue(q.correct.isNotEmpty() && q.correct.all { it in q.options.indices })
            val picked = mutableStateOf<Int?>(null)
            // The first question must have at least one option outside q.correct, or first throws.
            val choice = if (i == 0) q.options.indices.first { it !in q.correct } else q.correct.first()
            onOptionPicked(q, picked, right, choice)
            // The second pick is ignored: picked keeps the first choice and right does not grow.
            onOptionPicked(q, picked, right, q.correct.first())
            assertEquals(choice, picked.value)
        }
        // Every question except the first adds one, so right equals the drill size minus one; for
        // example, three questions give 2.
        assertEquals(detail.drill.size - 1, right.value)
    }

    @Test
    fun suggestionIsPostedAndVotedOnce() = runBlocking {
        StandIn.signedInApp()
        val vm = SuggestionBoardViewModel()
        // canWrite already holds right after construction for a signed-in app, before load is
        // called.
        assertTrue(vm.canWrite)
        vm.load()
        vm.ui.until { !it.loading }
        val posted = CompletableDeferred<Boolean>()
        // create reports success through its callback, and the deferred turns that into a value
        // the test can await under a timeout.
        vm.create("Kanji stroke order for N3", "Please add stroke animations.") { posted.complete(it) }
        assertTrue(withTimeout(15_000) { posted.await() })
        val created = vm.ui.until { s -> s.items.any { it.title == "Kanji stroke order for N3" } }
            .items.first { it.title == "Kanji stroke order for N3" }
        assertTrue(created.mine)

        vm.toggleVote(created)
        // An empty busyIds means the vote request has finished, and my_vote must then be set on
        // the created item.
        val voted = vm.ui.until { s -> s.busyIds.isEmpty() && s.items.first { it.id == created.id }.my_vote }
            .items.first { it.id == created.id }
        // One vote raises the count by exactly one.
        assertEquals(created.vote_count + 1, voted.vote_count)

        // The server keeps one vote per account: a fresh load shows the same count and the vote.
        val again = SuggestionBoardViewModel()
        again.load()
        val listed = again.ui.until { s -> !s.loading && s.items.any { it.id == created.id } }.items.first { it.id == created.id }
        assertEquals(voted.vote_count, listed.vote_count)
        assertTrue(listed.my_vote)
    }

    /** A word's 纠错 (as word detail opens it) reaches the content server and lists in 我的报告. */
    @Test
    fun wordReportIsSentAndListedInMyReports() = runBlocking {
        StandIn.signedInApp()
        val word = ContentReportTarget.Word(1, "食べる", "吃", "N5", "たべる", "たべる", "朝ごはんを食べます。", "吃早饭。")
        val vm = ContentReportViewModel(word, listOf("朝ごはんを食べます。" to "吃早饭。"))
        vm.load()
        vm.ui.until { it.state.isReady() }
        // The furigana field is marked as the one being reported and たへる is given as the claimed
        // value before submit; the receipt marks that the report was sent.
        vm.toggle("furigana")
        vm.setClaimed("たへる")
        vm.submit()
        vm.ui.until { it.receipt != null }

        val center = ReportCenterViewModel()
        center.load()
        // single() also requires this to be the only report listed for the account.
        val mine = center.ui.until { it.state.isReady() }.items.single()
        // The listed claim joins the word's stored reading and the claimed reading with an arrow.
        assertEquals(listOf("content", "食べる", "たべる → たへる"), listOf(mine.source, mine.text, mine.claim))
    }
}
