/*
 * Checks the word-study session from start to finish: ratings stored and scheduled, the first
 * answers counted as new, the interval shown on a rating button, resume, endless batches, the
 * due-word review and the fill-in-the-blank sentence. Each test starts a view model on Main, waits
 * until its words are loaded, rates cards one at a time and then compares the view-model tallies
 * with what the word repository stored. Ratings and batch changes reach the state asynchronously,
 * so each step waits for its effect before the next step runs.
 */
package com.pelrefen.japanese.ui.study

import com.pelrefen.japanese.domain.model.ReviewRating
import com.pelrefen.japanese.domain.model.StudyMode
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** The word-study session, its resume, and the due-word review. */
class StudySessionTest : StudyTestBase() {

    /**
     * Ready means loading has ended and there is at least one word detail.
     */
    private fun loaded(vm: StudyViewModel) =
        waitFor("session words") { !vm.uiState.value.isLoading && vm.uiState.value.wordDetails.isNotEmpty() }

    // Flips the current card, rates it and moves on; waits until the rating is stored.
    private fun rate(vm: StudyViewModel, rating: ReviewRating): Long {
        // The id and index are read before acting, because nextWord moves on to the next card.
        val id = vm.uiState.value.currentWord!!.word.id
        val index = vm.uiState.value.currentIndex
        onMain { vm.revealAnswer(); vm.flipCard(); vm.recordRating(rating); vm.nextWord() }
        // Waits for both the index to move and the progress row to exist, since the repository
        // write finishes after the state update.
        waitFor("rating of $id stored") {
            vm.uiState.value.currentIndex > index && runBlocking { app.wordRepository.getProgress(id) } != null
        }
        return id
    }

    @Test
    fun sessionRatesWordsAndSchedulesThem() {
        val vm = kept(StudyViewModel())
        onMain { vm.initSession("N5", StudyMode.CLASSIC) }
        loaded(vm)
        val known = rate(vm, ReviewRating.FAMILIAR)
        val missed = rate(vm, ReviewRating.AGAIN)

        val good = assertNotNull(runBlocking { app.wordRepository.getProgress(known) })
        val bad = assertNotNull(runBlocking { app.wordRepository.getProgress(missed) })
        assertEquals(1, good.correctCount)
        assertEquals(1, bad.incorrectCount)
        assertTrue(good.intervalDays >= 1 && good.nextReviewAt != null)
        // The missed word's next review comes at or before that of the known word.
        assertTrue(bad.nextReviewAt != null && bad.nextReviewAt!! <= good.nextReviewAt!!, "a missed word comes back sooner")
        assertEquals(1, vm.uiState.value.correctCount)
        assertEquals(1, vm.uiState.value.incorrectCount)
    }

    @Test
    fun firstAnswersOnANewDataFolderCountAsNew() {
        val vm = kept(StudyViewModel())
        onMain { vm.initSession("N5", StudyMode.CLASSIC, wordCount = 5) }
        loaded(vm)
        repeat(5) {
            val index = vm.uiState.value.currentIndex
            onMain { vm.revealAnswer(); vm.flipCard(); vm.recordRating(ReviewRating.FAMILIAR); vm.nextWord() }
            // learned plus reviewed grows by one per tallied card, so a total above index means
            // card index has been counted.
            waitFor("card $index tallied") { vm.uiState.value.let { it.sessionLearned + it.sessionReviewed } > index }
        }
        assertEquals(5, vm.uiState.value.sessionLearned)
        assertEquals(0, vm.uiState.value.sessionReviewed)
        // The day's recorded stats count the same five words as learned.
        assertEquals(5, runBlocking { app.sessionRecorder.getTodayStats() }!!.wordsLearned)
    }

    @Test
    fun ratingButtonShowsTheIntervalTheRatingGives() {
        // The algorithm preference is written before the view model is built, so the session and
        // the preview both use sm2.
        app.prefs("settings").edit().putString("review_algorithm", "sm2").apply()
        val ids = runBlocking { app.wordRepository.getWordsByLevel("N5", 2) }.map { it.id }
        makeDue(ids)
        val vm = kept(StudyViewModel())
        onMain { vm.initSessionWithWordIds(ids, StudyMode.CLASSIC) }
        loaded(vm)
        val id = vm.uiState.value.currentWord!!.word.id
        // What the screen's rating buttons show for the card, read before it is rated.
        val shown = runBlocking { app.wordRepository.previewIntervalDays(id) }
        onMain { vm.revealAnswer(); vm.flipCard(); vm.recordRating(ReviewRating.EASY); vm.nextWord() }
        // The stored last-reviewed value changes from the one makeDue wrote only once this rating
        // has been saved.
        waitFor("rating of $id stored") { runBlocking { app.wordRepository.getProgress(id) }!!.lastReviewedAt != "2020-01-01T08:00:00" }
        assertEquals(shown[ReviewRating.EASY], runBlocking { app.wordRepository.getProgress(id) }!!.intervalDays)
    }

    @Test
    fun resumeRestoresTheSavedSession() {
        val first = kept(StudyViewModel())
        onMain { first.initSession("N5", StudyMode.CLASSIC) }
        loaded(first)
        rate(first, ReviewRating.FAMILIAR)
        rate(first, ReviewRating.AGAIN)
        val ids = first.uiState.value.wordDetails.map { it.word.id }
        // Flushing saves the session, which pendingSummary then finds in the settings preferences.
        onMain { first.flushStudyTime() }
        assertNotNull(StudyViewModel.pendingSummary(app.prefs("settings")))

        val second = kept(StudyViewModel())
        assertTrue(onMain { second.restoreSession() })
        loaded(second)
        val state = second.uiState.value
        // The cards come back by id; the session goes on at the word it stood at.
        assertEquals(ids.toSet(), state.wordDetails.map { it.word.id }.toSet())
        // Two cards rated means index 2, so the restored session stands at the third id.
        assertEquals(ids[2], state.currentWord!!.word.id)
        assertEquals(1, state.correctCount)
        assertEquals(1, state.incorrectCount)
    }

    @Test
    fun endlessModeStartsTheNextBatch() {
        // Endless mode is switched on before the view model reads its settings.
        app.prefs("settings").edit().putBoolean("endless_mode", true).apply()
        val vm = kept(StudyViewModel())
        onMain { vm.initSession("N5", StudyMode.SIMPLE, wordCount = 2) }
        loaded(vm)
        val first = vm.uiState.value.wordDetails.map { it.word.id }
        first.indices.forEach { _ ->
            val index = vm.uiState.value.currentIndex
            onMain { vm.revealAnswer(); vm.flipCard(); vm.recordRating(ReviewRating.FAMILIAR); vm.nextWord() }
            waitFor("card $index rated") {
                // Rating the last card can replace the whole batch instead of moving the index, so
                // either change ends the wait.
                vm.uiState.value.currentIndex != index || vm.uiState.value.wordDetails.map { it.word.id } != first
            }
        }
        waitFor("next batch") {
            !vm.uiState.value.isLoading && vm.uiState.value.wordDetails.map { it.word.id } != first
        }
        assertTrue(!vm.uiState.value.isSessionComplete)
        assertTrue(vm.uiState.value.wordDetails.none { it.word.id in first }, "the next batch brings new words")
    }

    @Test
    fun reviewReachesItsEndAndCountsAMiss() {
        val ids = runBlocking { app.wordRepository.getWordsByLevel("N5", 3) }.map { it.id }
        makeDue(ids)
        // Auto-play is off and pronounce does nothing, so no audio is played during the test.
        val vm = kept(ReviewViewModel(autoPlayEnabled = { false }, pronounce = {}))
        onMain { vm.initReviewSession("N5") }
        waitFor("due words") { !vm.uiState.value.isLoading && vm.uiState.value.wordDetails.isNotEmpty() }
        // The due queue holds exactly the words that makeDue made due.
        assertEquals(ids.toSet(), vm.uiState.value.wordDetails.map { it.word.id }.toSet())

        val total = vm.uiState.value.wordDetails.size
        for (i in 0 until total) {
            onMain { vm.flipCard(); vm.rateWord(if (i == 0) ReviewRating.AGAIN else ReviewRating.EASY) }
            // After the last card the index may stay where it is, which is why completion also
            // ends the wait.
            waitFor("card $i rated") { vm.uiState.value.currentIndex > i || vm.uiState.value.isSessionComplete }
        }
        val state = vm.uiState.value
        assertTrue(state.isSessionComplete)
        assertEquals(total - 1, state.correctCount)
        assertEquals(1, state.incorrectCount)
        // Card 0 was the missed one, and wordDetails keeps its order, so its first entry is that
        // word.
        val missed = state.wordDetails.first().word.id
        assertEquals(1, runBlocking { app.wordRepository.getProgress(missed) }!!.incorrectCount)
    }

    @Test
    fun fillBlankGapsTheFormThatTheExampleUses() {
        // searchWords can return other matches, so the exact kanji is picked out of the results.
        val word = runBlocking { app.wordRepository.searchWords("出す") }.first { it.kanji == "出す" }
        val detail = assertNotNull(runBlocking { app.wordRepository.getWordDetail(word.id) })
        // The gap covers the form that the example sentence uses, which here differs from the
        // dictionary form.
        assertEquals("宿題を＿＿＿てください。", fillBlankQuestion(detail)?.displaySentence)
    }
}
