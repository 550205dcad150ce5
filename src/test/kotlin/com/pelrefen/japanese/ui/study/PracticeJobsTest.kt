/*
 * Drives seven practice screens end to end against the test container's database: the grind,
 * workout, mock exam, placement, conjugation, dictation and listening quiz. Each test answers the
 * first item wrong and every later item right, then checks that the screen's tallies, and where it
 * writes them the stored progress or settings, show exactly one miss. View-model actions go
 * through onMain, because the view models publish from the Main dispatcher. Wherever state is
 * updated asynchronously, waitFor polls for it. The dictation and listening tests call the
 * top-level submit functions directly with a GraderPipeline and their own Compose state holders
 * instead of a view model.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import com.pelrefen.japanese.service.GraderPipeline
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/**
 * Grind, workout, mock exam, placement, conjugation, dictation and listening quiz each
 * reach their end on good answers, and a wrong answer is marked wrong.
 */
class PracticeJobsTest : StudyTestBase() {

    @Test
    fun grindPassesEveryWordAndCountsAMiss() {
        runBlocking {
            // Gives up to five N5 words a progress row rated AGAIN, and does so before the view
            // model exists, so the rows are already stored when init reads its words.
            app.wordRepository.getWordsByLevel("N5", 5).forEach {
                app.wordRepository.updateProgress(it.id, com.pelrefen.japanese.domain.model.ReviewRating.AGAIN)
            }
        }
        val vm = kept(GrindViewModel())
        onMain { vm.setThreshold(60_000); vm.init("N5") }
        waitFor("grind words") { vm.uiState.value.currentWord != null }
        val words = vm.uiState.value.words.size
        assertTrue(words > 0)

        // Picks the option one past the right one, wrapping around; with four options and
        // correctOptionIndex 3 this picks 0, so it is always a different index while there are at
        // least two options.
        onMain { vm.selectOption((vm.uiState.value.correctOptionIndex + 1) % vm.uiState.value.options.size); vm.advance() }
        assertEquals(1, vm.uiState.value.totalReps)
        assertEquals(0, vm.uiState.value.totalCorrect)

        // The guard stops after 50 passes, so a grind that never completes ends the loop and fails
        // on the assertion below instead of hanging the test.
        var guard = 0
        while (!vm.uiState.value.isCompleted && guard++ < 50) {
            onMain { vm.selectOption(vm.uiState.value.correctOptionIndex); vm.advance() }
        }
        val state = vm.uiState.value
        assertTrue(state.isCompleted)
        assertEquals(words, state.passedWordIds.size)
        // Only the deliberate miss counts as a wrong rep, so every other rep is correct.
        assertEquals(state.totalReps - 1, state.totalCorrect)
    }

    @Test
    fun workoutRunsItsThreeRoundsAndCountsAMiss() {
        val vm = kept(WorkoutViewModel())
        onMain { vm.init("N5") }
        waitFor("workout words") { !vm.uiState.value.isLoading && vm.uiState.value.currentWord != null }
        val n = vm.uiState.value.words.size

        // Round one: the first card is missed, the rest known.
        onMain { vm.flipCard(); vm.markRecognize(false) }
        // A wrong recognition raises a popup, and the round only goes on after
        // continueAfterWrongPopup.
        assertTrue(vm.uiState.value.showRecognizeWrongPopup)
        onMain { vm.continueAfterWrongPopup() }
        while (vm.uiState.value.currentRound == WorkoutRound.RECOGNIZE && !vm.uiState.value.isCompleted) {
            val i = vm.uiState.value.currentIndex
            onMain { vm.flipCard(); vm.markRecognize(true) }
            // Each answer waits for the index or the round to change, because the move to the next
            // card is published later.
            waitFor("recognize $i") { vm.uiState.value.currentIndex != i || vm.uiState.value.currentRound != WorkoutRound.RECOGNIZE }
        }
        // Waits until the round transition has closed, or the first listen answer could land on
        // the transition screen.
        waitFor("listen round") { vm.uiState.value.currentRound == WorkoutRound.LISTEN && !vm.uiState.value.showRoundTransition }
        while (vm.uiState.value.currentRound == WorkoutRound.LISTEN && !vm.uiState.value.isCompleted) {
            val i = vm.uiState.value.currentIndex
            onMain { vm.selectListenOption(vm.uiState.value.listenCorrectIndex) }
            waitFor("listen $i") { vm.uiState.value.currentIndex != i || vm.uiState.value.currentRound != WorkoutRound.LISTEN }
        }
        waitFor("spell round") { vm.uiState.value.currentRound != WorkoutRound.LISTEN && !vm.uiState.value.showRoundTransition }
        while (!vm.uiState.value.isCompleted) {
            val i = vm.uiState.value.currentIndex
            // The kana is read outside onMain, before the answer is typed in, because the current
            // word changes once the answer is submitted.
            val kana = vm.uiState.value.currentWord!!.word.kana
            onMain { vm.updateSpellInput(kana); vm.submitSpell() }
            waitFor("spell $i") { vm.uiState.value.currentIndex != i || vm.uiState.value.isCompleted }
        }
        val state = vm.uiState.value
        assertEquals(n - 1, state.recognizeCorrect)
        // The missed card still counts as answered, so recognizeAnswered is n while
        // recognizeCorrect is n - 1.
        assertEquals(n, state.recognizeAnswered)
        assertEquals(n, state.listenCorrect)
        assertEquals(n, state.outputCorrect)
    }

    @Test
    fun mockExamReachesItsResultAndCountsAMiss() {
        val vm = kept(JlptMockExamViewModel())
        // Level and question count are set before startExam, all in one block on Main.
        onMain { vm.selectLevel("N5"); vm.selectQuestionCount(10); vm.startExam() }
        waitFor("exam questions") { vm.uiState.value.phase == MockExamPhase.ANSWERING }
        val total = vm.uiState.value.questions.size
        assertTrue(total > 0)
        for (i in 0 until total) {
            val q = vm.uiState.value.currentQuestion!!
            // Uses the same wrap-around wrong pick as the grind for question 0; advanceToNext
            // after the last answer moves the exam to RESULT.
            onMain { vm.selectOption(if (i == 0) (q.correctIndex + 1) % q.options.size else q.correctIndex); vm.advanceToNext() }
        }
        val state = vm.uiState.value
        assertEquals(MockExamPhase.RESULT, state.phase)
        assertEquals(1, state.incorrectCount)
        assertEquals(total - 1, state.correctCount)
        // The stored userAnswer of the first question is the wrong pick, so answers are kept per
        // question.
        assertFalse(state.questions.first().let { it.userAnswer == it.correctIndex })
    }

    @Test
    fun placementFinishesWithALevelAndCountsAMiss() {
        // The placement view model loads its questions by itself, with no init call, so the test
        // only waits for loading to end.
        val vm = kept(PlacementTestViewModel())
        waitFor("placement questions") { !vm.uiState.value.isLoading }
        val questions = vm.uiState.value.questions
        assertTrue(questions.isNotEmpty())
        questions.forEachIndexed { i, q ->
            val wrong = q.options.first { it != q.word.primaryMeaning }
            onMain { vm.select(if (i == 0) wrong else q.word.primaryMeaning); vm.next() }
        }
        waitFor("placement result") { vm.uiState.value.finished }
        val state = vm.uiState.value
        val first = questions.first()
        // Example: three questions at the first question's level, one of them missed, gives 2 for
        // that level.
        assertEquals(questions.count { it.level == first.level } - 1, state.correctByLevel[first.level])
        assertNotNull(state.estimatedLevel)
        // Finishing the placement writes this flag into the settings preferences.
        assertEquals(true, app.prefs("settings").getBoolean(PlacementTestViewModel.KEY_PLACEMENT_DONE, false))
    }

    @Test
    fun conjugationDrillCompletesAndMarksAMiss() {
        val vm = kept(ConjugationViewModel())
        onMain { vm.initWithLevel("N5") }
        waitFor("verbs") { !vm.uiState.value.isLoading }
        assertTrue(vm.uiState.value.conjugationTable.isNotEmpty(), "the table of the first verb")
        // The question count has to be set before startDrill builds drillQuestions, which is why
        // total is read after both calls.
        onMain { vm.setQuestionCount(5); vm.startDrill() }
        val total = vm.uiState.value.drillQuestions.size
        assertTrue(total > 0)
        for (i in 0 until total) {
            val q = vm.uiState.value.currentQuestion!!
            val answer = if (i == 0) q.options.first { it != q.correctAnswer } else q.correctAnswer
            // submitAnswer returns whether the answer was right, and onMain hands that value back
            // to the test.
            assertEquals(i != 0, onMain { vm.submitAnswer(answer) })
            onMain { vm.advanceToNext() }
        }
        val state = vm.uiState.value
        assertTrue(state.isDrillCompleted)
        assertEquals(1, state.drillIncorrectCount)
        assertEquals(total - 1, state.drillCorrectCount)
    }

    @Test
    fun dictationGradesTypedKanaAndMarksAMiss() {
        val words = runBlocking { loadDictationWords("N5", app.wordRepository, app.database) }
        assertTrue(words.size >= 2)
        val grader = GraderPipeline(app)
        val correct = mutableIntStateOf(0)
        val wrong = mutableIntStateOf(0)
        // One outcome holder is shared by every submission, and each call overwrites it, so it is
        // checked right after each one.
        val outcome = mutableStateOf<GraderPipeline.Outcome?>(null)
        words.forEachIndexed { i, detail ->
            val input = mutableStateOf(if (i == 0) "ぬぬぬ" else detail.word.kana)
            runBlocking {
                submitDictationAnswer(
                    grader, detail, {}, mutableStateOf(System.currentTimeMillis()), input, outcome,
                    mutableStateOf(false), correct, wrong, detail.word, "dictation-test",
                )
            }
            assertEquals(i != 0, outcome.value!!.isCorrect)
        }
        assertEquals(1, wrong.intValue)
        assertEquals(words.size - 1, correct.intValue)
        // A graded miss writes the word's progress, with one incorrect answer.
        val missed = assertNotNull(runBlocking { app.wordRepository.getProgress(words.first().word.id) })
        assertEquals(1, missed.incorrectCount)
    }

    @Test
    fun listeningQuizGradesChoicesAndMarksAMiss() {
        val details = runBlocking {
            val ws = app.wordRepository.getStudyWords(level = "N5", limit = 10)
            // Only words with example sentences are kept.
            app.wordRepository.getWordDetails(ws.map { it.id }).filter { it.examples.isNotEmpty() }
        }
        assertTrue(details.size >= 2)
        val grader = GraderPipeline(app)
        val correct = mutableIntStateOf(0)
        val wrong = mutableIntStateOf(0)
        val outcome = mutableStateOf<GraderPipeline.Outcome?>(null)
        val meanings = details.map { it.word.primaryMeaning }.distinct()
        details.forEachIndexed { i, detail ->
            val options = (meanings.filter { it != detail.word.primaryMeaning }.take(3) + detail.word.primaryMeaning)
            val pick = if (i == 0) options.first() else detail.word.primaryMeaning
            runBlocking {
                ListeningQuizSubmitOption(
                    grader, pick, detail, options, {}, mutableStateOf(System.currentTimeMillis()),
                    outcome, correct, wrong, "listening-test",
                )
            }
            assertEquals(i != 0, outcome.value!!.isCorrect)
        }
        assertEquals(1, wrong.intValue)
        assertEquals(details.size - 1, correct.intValue)
    }
}
