/*
 * Runs a three-round vocabulary workout over one batch of words: self-graded flash cards
 * (RECOGNIZE), picking a meaning from choices (LISTEN), then typing the kana (OUTPUT). All screen
 * state is one immutable WorkoutUiState in a MutableStateFlow, and each handler replaces it
 * through copy. Every answer handler records progress in its own coroutine and then moves on
 * through advanceToNextWord, which rolls into the next round after the last word and ends the
 * session after OUTPUT. Study time is credited in pieces through studyClock, so flushes and
 * completion do not count the same seconds twice. init or restart must run first, because they
 * load the words and open RECOGNIZE.
 */
package com.pelrefen.japanese.ui.study

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.domain.model.ReviewContext
import com.pelrefen.japanese.domain.model.ReviewQuestionType
import com.pelrefen.japanese.domain.model.ReviewRating
import com.pelrefen.japanese.domain.model.StudyMode
import com.pelrefen.japanese.domain.model.WordDetail
import com.pelrefen.japanese.service.MeaningChoiceOptions
import com.pelrefen.japanese.service.StudyActivityClock
import com.pelrefen.japanese.service.StudyClock
import com.pelrefen.japanese.service.WorkoutQueue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class WorkoutViewModel : ViewModel() {
    private val app = AppContainer.instance
    private val wordRepo = app.wordRepository
    private val sessionRecorder = app.sessionRecorder

    private val _uiState = MutableStateFlow(WorkoutUiState())
    val uiState: StateFlow<WorkoutUiState> = _uiState.asStateFlow()

    private var currentLevel = "N5"
    /**
     * Reset on every load; both flushStudyTime and completeSession measure active seconds from
     * this moment.
     */
    private var sessionStartMs = System.currentTimeMillis()
    private val studyClock = StudyClock()

    /**
     * Called after each answer by updateWordProgress. Only the positive delta that
     * studyClock.pending reports is recorded, and the total is then marked credited, so later
     * flushes only add new time.
     */
    fun flushStudyTime() {
        val total = StudyActivityClock.shared.activeSeconds(sessionStartMs)
        viewModelScope.launch {
            val delta = studyClock.pending(total)
            studyClock.markCredited(total)
            if (delta > 0) sessionRecorder.recordStudySeconds(delta)
        }
    }

    fun init(level: String) {
        currentLevel = level
        viewModelScope.launch { loadWords(level) }
    }

    /**
     * Reset whenever a new question is shown, in startRound and in advanceToNextWord; responseMs
     * measures from it.
     */
    private var questionStartMs = System.currentTimeMillis()
    private var lastInteractionCorrect = true

    fun restart() {
        viewModelScope.launch { loadWords(currentLevel) }
    }

    private suspend fun loadWords(level: String) {
        // Replacing the whole state drops the counters, words and completion flag of any earlier
        // run, so restart begins from zero.
        sessionStartMs = System.currentTimeMillis()
        studyClock.reset()
        _uiState.value = WorkoutUiState(isLoading = true)

        val allIds = WorkoutQueue.wordIds(level, WORKOUT_SIZE, app.database)
        val details = wordRepo.getWordDetails(allIds)
        val detailsById = details.associateBy { it.word.id }
        // Puts the details back in the order WorkoutQueue returned. Ids with no details are
        // dropped, so the batch can hold fewer than WORKOUT_SIZE words.
        val sortedDetails = allIds.mapNotNull { id -> detailsById[id] }

        _uiState.value = WorkoutUiState(
            words = sortedDetails,
            isLoading = false
        )
        startRound(WorkoutRound.RECOGNIZE)
    }

    private fun startRound(round: WorkoutRound) {
        val state = _uiState.value
        // Only LISTEN needs meaning choices. indexOf gives -1 if the correct meaning is missing,
        // and coerceAtLeast turns that into 0.
        val options = if (round == WorkoutRound.LISTEN && state.words.isNotEmpty()) {
            generateOptions(state.words.first())
        } else emptyList()
        val correctIndex = if (round == WorkoutRound.LISTEN && state.words.isNotEmpty()) {
            options.indexOf(state.words.first().word.primaryMeaning).coerceAtLeast(0)
        } else 0

        // Resets every per-question field and the index but keeps the words and the running
        // counters, so scores add up across rounds.
        _uiState.value = state.copy(
            currentRound = round,
            currentIndex = 0,
            isCardFlipped = false,
            listenOptions = options,
            listenCorrectIndex = correctIndex,
            listenSelectedIndex = null,
            showListenAnswer = false,
            showListenWrongPopup = false,
            spellInput = "",
            showSpellResult = false,
            spellCorrect = false,
            showSpellWrongPopup = false
        )
        questionStartMs = System.currentTimeMillis()
    }

    fun flipCard() {
        _uiState.value = _uiState.value.copy(isCardFlipped = true)
    }

    /**
     * A correct card advances at once. A wrong one leaves the word shown with a popup until
     * continueAfterWrongPopup advances.
     */
    fun markRecognize(correct: Boolean) {
        val word = _uiState.value.currentWord ?: return
        lastInteractionCorrect = correct

        _uiState.value = _uiState.value.copy(
            recognizeCorrect = _uiState.value.recognizeCorrect + if (correct) 1 else 0,
            recognizeAnswered = _uiState.value.recognizeAnswered + 1
        )

        // The progress write runs in its own coroutine, so the state may move to the next word
        // before the write finishes.
        updateWordProgress(word, correct, responseMs())
        if (correct) {
            advanceToNextWord()
        } else {
            _uiState.value = _uiState.value.copy(showRecognizeWrongPopup = true)
        }
    }

    fun selectListenOption(index: Int) {
        val state = _uiState.value
        val word = state.currentWord ?: return
        // Once an answer is shown, further taps are ignored, including during the 600 ms pause, so
        // one word cannot be scored twice.
        if (state.showListenAnswer) return

        val correct = index == state.listenCorrectIndex
        lastInteractionCorrect = correct

        _uiState.value = state.copy(
            showListenAnswer = true,
            listenSelectedIndex = index,
            listenCorrect = state.listenCorrect + if (correct) 1 else 0,
            listenAnswered = state.listenAnswered + 1
        )

        updateWordProgress(word, correct, responseMs())
        if (correct) {
            // The pause keeps the marked correct choice visible before the next question replaces
            // it.
            viewModelScope.launch {
                kotlinx.coroutines.delay(600)
                advanceToNextWord()
            }
        } else {
            // The flag is cleared by the next question's state, either in advanceToNextWord or,
            // after the last word, in startRound.
            _uiState.value = _uiState.value.copy(showListenWrongPopup = true)
        }
    }

    fun updateSpellInput(input: String) {
        _uiState.value = _uiState.value.copy(spellInput = input)
    }

    fun submitSpell() {
        val state = _uiState.value
        val word = state.currentWord ?: return
        if (state.showSpellResult) return

        // Spaces and punctuation are ignored on both sides, so " たべ る " matches the kana "たべる".
        // Kana count as letters, and the comparison is otherwise exact.
        val normalizedInput = state.spellInput.trim().filter { it.isLetterOrDigit() }
        val normalizedKana = word.word.kana.filter { it.isLetterOrDigit() }
        val correct = normalizedInput == normalizedKana
        lastInteractionCorrect = correct

        _uiState.value = state.copy(
            showSpellResult = true,
            spellCorrect = correct,
            outputCorrect = state.outputCorrect + if (correct) 1 else 0,
            outputAnswered = state.outputAnswered + 1
        )

        updateWordProgress(word, correct, responseMs())
        if (correct) {
            viewModelScope.launch {
                kotlinx.coroutines.delay(600)
                advanceToNextWord()
            }
        } else {
            _uiState.value = _uiState.value.copy(showSpellWrongPopup = true)
        }
    }

    /**
     * Used after a wrong answer in any round; it always advances, so a wrong word is not asked
     * again in that round.
     */
    fun continueAfterWrongPopup() {
        _uiState.value = _uiState.value.copy(
            showRecognizeWrongPopup = false,
            showListenWrongPopup = false,
            showSpellWrongPopup = false,
        )
        advanceToNextWord()
    }

    private fun advanceToNextWord() {
        val answeredWord = _uiState.value.currentWord
        // Every advance counts as a rep, whether the answer was right or wrong. The rep is
        // recorded for the word that was just answered.
        _uiState.value = _uiState.value.copy(totalReps = _uiState.value.totalReps + 1)
        answeredWord?.let { word -> viewModelScope.launch { sessionRecorder.recordRep(word.word.id) } }

        val state = _uiState.value
        // With 10 words, index 9 is the last one, so the next advance changes the round instead of
        // the index.
        val isLastWord = state.currentIndex >= state.words.size - 1

        if (isLastWord) {
            advanceToNextRound()
        } else {
            val nextIndex = state.currentIndex + 1
            val nextWord = state.words[nextIndex]
            val options = if (state.currentRound == WorkoutRound.LISTEN) generateOptions(nextWord) else emptyList()
            // Outside LISTEN the options list is empty, so this gives 0, which those rounds never
            // read.
            val correctIndex = options.indexOf(nextWord.word.primaryMeaning).coerceAtLeast(0)

            _uiState.value = state.copy(
                currentIndex = nextIndex,
                isCardFlipped = false,
                listenOptions = options,
                listenCorrectIndex = correctIndex,
                listenSelectedIndex = null,
                showListenAnswer = false,
                showListenWrongPopup = false,
                spellInput = "",
                showSpellResult = false,
                spellCorrect = false,
                showSpellWrongPopup = false
            )
            questionStartMs = System.currentTimeMillis()
        }
    }

    /**
     * Rounds always run in the order RECOGNIZE, LISTEN, OUTPUT, and OUTPUT finishes the session.
     */
    private fun advanceToNextRound() {
        when (_uiState.value.currentRound) {
            WorkoutRound.RECOGNIZE -> transitionTo(WorkoutRound.LISTEN)
            WorkoutRound.LISTEN -> transitionTo(WorkoutRound.OUTPUT)
            WorkoutRound.OUTPUT -> completeSession()
        }
    }

    private fun transitionTo(round: WorkoutRound) {
        // The transitioning flag is shown for 1.5 s; startRound then resets the index to 0 for the
        // new round.
        _uiState.value = _uiState.value.copy(showRoundTransition = true)
        viewModelScope.launch {
            kotlinx.coroutines.delay(1500)
            _uiState.value = _uiState.value.copy(showRoundTransition = false)
            startRound(round)
        }
    }

    // Int.MAX_VALUE stands for a response time that cannot be measured
    private fun responseMs(): Int {
        return StudyActivityClock.shared.responseMilliseconds(questionStartMs) ?: Int.MAX_VALUE
    }

    /**
     * Progress is read before it is updated, so recordAnswer gets the state from before this
     * answer. A correct answer rates FAMILIAR and a wrong one AGAIN.
     */
    private fun updateWordProgress(word: WordDetail, correct: Boolean, ms: Int) {
        viewModelScope.launch {
            val priorProgress = wordRepo.getProgress(word.word.id)
            val rating = if (correct) ReviewRating.FAMILIAR else ReviewRating.AGAIN
            wordRepo.updateProgress(
                wordId = word.word.id,
                rating = rating,
                context = ReviewContext(questionType = ReviewQuestionType.WORKOUT)
            )
            sessionRecorder.recordAnswer(word.word.id, priorProgress)
            flushStudyTime()
            // Adaptive timing is skipped when responseMs returned the unmeasurable sentinel.
            if (ms != Int.MAX_VALUE) {
                wordRepo.updateAdaptiveData(word.word.id, ms, correct, StudyMode.WORKOUT.rawValue)
            }
        }
    }

    /**
     * Passed as a lambda to MeaningChoiceOptions.build as extra wrong choices, for when the batch
     * has too few other meanings.
     */
    private val fallbackMeanings = listOf("跑步", "吃饭", "看", "听", "写", "读", "说话", "走路", "喝水", "睡觉")

    private fun generateOptions(word: WordDetail): List<String> {
        val correct = word.word.primaryMeaning
        // Distractors are the other batch words' meanings. The word is excluded by id, so another
        // word with the same meaning can still appear.
        val others = _uiState.value.words
            .filter { it.word.id != word.word.id }
            .map { it.word.primaryMeaning }
        return MeaningChoiceOptions.build(correct, others) { fallbackMeanings }
    }

    private fun completeSession() {
        val state = _uiState.value
        // Makes a repeated call a no-op, so the session is not ended twice.
        if (state.isCompleted) return
        val totalSeconds = StudyActivityClock.shared.activeSeconds(sessionStartMs)
        _uiState.value = state.copy(
            isCompleted = true,
            durationSeconds = totalSeconds
        )
        viewModelScope.launch {
            // Credits any study time not yet flushed before ending the session. studySeconds then
            // reads the credited total, after markCredited has run.
            val delta = studyClock.pending(totalSeconds)
            studyClock.markCredited(totalSeconds)
            if (delta > 0) sessionRecorder.recordStudySeconds(delta)
            // The counters come from the state captured before completion. wrong is worked out as
            // reps minus correct, so 30 reps with 24 correct gives 6.
            sessionRecorder.endSession(
                mode = StudyMode.WORKOUT,
                wordsStudied = state.totalReps,
                correct = state.totalCorrect,
                incorrect = state.totalReps - state.totalCorrect,
                durationSeconds = totalSeconds,
                creditedSeconds = studyClock.creditedSeconds,
                jlptLevel = currentLevel
            )
        }
    }

    private companion object {
        /**
         * How many word ids are asked of WorkoutQueue for one workout; each of the three rounds
         * goes through the same batch.
         */
        const val WORKOUT_SIZE = 10
    }
}
