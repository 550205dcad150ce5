/*
 * Runs a timed drill over a level's weakest words, where a word leaves the rotation once it is
 * answered correctly within a stored time threshold. init loads up to five words and calls
 * nextQuestion, which either picks a random unpassed word or finishes the session. selectOption
 * grades the pick, updates rep counts, best times and the passed set, then records progress in the
 * background. advance moves to the next question, setThreshold re-checks passes against a new
 * limit, and completeSession reports totals and study time once.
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
import com.pelrefen.japanese.platform.KeyValueStore
import com.pelrefen.japanese.service.MeaningChoiceOptions
import com.pelrefen.japanese.service.StudyActivityClock
import com.pelrefen.japanese.service.StudyClock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class GrindViewModel : ViewModel() {
    private val app = AppContainer.instance
    private val wordRepo = app.wordRepository
    private val sessionRecorder = app.sessionRecorder
    private val prefs: KeyValueStore = app.prefs("settings")

    /**
     * The single source of UI truth; every step builds a new state with copy so collectors always
     * see a complete snapshot.
     */
    private val _uiState = MutableStateFlow(GrindUiState())
    val uiState: StateFlow<GrindUiState> = _uiState.asStateFlow()

    /**
     * Kept outside the UI state because only endSession needs it.
     */
    private var currentLevel: String = "N5"
    private var sessionStartMs: Long = System.currentTimeMillis()
    private val studyClock = StudyClock()
    private var questionStartMs: Long = System.currentTimeMillis()
    /**
     * Holds only response times that were actually measured, so the average shown to the user
     * ignores answers without a timing.
     */
    private val responseTimes = mutableListOf<Int>()

    // Used when the session has too few words to fill the answer choices.
    private val fallbackMeanings = listOf(
        "\u8dd1\u6b65", "\u5403\u996d", "\u770b", "\u542c", "\u5199",
        "\u8bfb", "\u8bf4\u8bdd", "\u8d70\u8def", "\u559d\u6c34", "\u7761\u89c9",
    )

    /**
     * The pending amount is read before the elapsed value is marked as credited, so each call
     * records only the seconds not yet credited.
     */
    fun flushStudyTime() {
        val elapsed = StudyActivityClock.shared.activeSeconds(sessionStartMs)
        viewModelScope.launch {
            val pending = studyClock.pending(elapsed)
            studyClock.markCredited(elapsed)
            if (pending > 0) sessionRecorder.recordStudySeconds(pending)
        }
    }

    /**
     * Resets the clocks and response history before loading, so reusing the view model for a new
     * level starts a fresh session.
     */
    fun init(level: String) {
        currentLevel = level
        viewModelScope.launch {
            sessionStartMs = System.currentTimeMillis()
            studyClock.reset()
            responseTimes.clear()
            _uiState.value = GrindUiState(
                isLoading = true,
                thresholdMs = prefs.getInt("grind_threshold_ms", 3000),
            )
            val weakestWords = wordRepo.getWeakestWords(level, 5)
            // take(5) keeps the rotation at five words even if more details come back.
            val results = wordRepo.getWordDetails(weakestWords.map { it.id }).take(5)
            // Every word starts at zero reps so the map has an entry for each word shown.
            val repsMap = results.associate { it.word.id to 0 }
            _uiState.value = _uiState.value.copy(words = results, repsPerWord = repsMap, isLoading = false)
            nextQuestion()
        }
    }

    private fun nextQuestion() {
        val state = _uiState.value
        // Passed words drop out; with five words and three passed, the pick is random among the
        // remaining two, and the same word may come up twice in a row.
        val available = state.words.filter { it.word.id !in state.passedWordIds }
        val word = available.randomOrNull()
        // An empty pool means every word has passed, or none loaded, and either way the session
        // ends.
        if (word == null) {
            completeSession()
            return
        }
        val options = generateOptions(word)
        _uiState.value = state.copy(
            currentWord = word,
            options = options,
            correctOptionIndex = options.indexOf(word.word.primaryMeaning).coerceAtLeast(0),
            selectedOptionIndex = null,
            showAnswer = false,
            lastResponseMs = null,
        )
        // The timer restarts only after the new question is published.
        questionStartMs = System.currentTimeMillis()
    }

    private fun generateOptions(word: WordDetail): List<String> {
        val correct = word.word.primaryMeaning
        val allMeanings = _uiState.value.words.filter { it.word.id != word.word.id }
            .map { it.word.primaryMeaning }
        return MeaningChoiceOptions.build(correct, allMeanings) { fallbackMeanings }
    }

    fun selectOption(index: Int) {
        val state = _uiState.value
        val word = state.currentWord ?: return
        // Ignores further taps once the answer is showing, so each question is graded once.
        if (state.showAnswer) return

        val rawResponseMs = StudyActivityClock.shared.responseMilliseconds(questionStartMs)
        // A missing measurement becomes Int.MAX_VALUE for the pass check but is kept out of the
        // timing lists.
        val responseMs = rawResponseMs ?: Int.MAX_VALUE
        val safeResponseMs = rawResponseMs
        if (safeResponseMs != null) responseTimes.add(safeResponseMs)

        val isCorrect = index == state.correctOptionIndex
        val wordId = word.word.id

        val newReps = state.repsPerWord.toMutableMap()
        newReps[wordId] = (newReps[wordId] ?: 0) + 1

        val bestMap = state.bestResponsePerWord.toMutableMap()
        val newPassed = state.passedWordIds.toMutableSet()

        if (isCorrect) {
            if (safeResponseMs != null) {
                // Keeps the fastest correct time per word; a best of 2400 ms and a new answer of
                // 1800 ms store 1800, and the first correct answer stores its own time.
                bestMap[wordId] = minOf(bestMap[wordId] ?: responseMs, responseMs)
            }
            // Only a correct answer can pass a word.
            if (state.isPassingTime(responseMs)) newPassed.add(wordId)
        }

        _uiState.value = state.copy(
            selectedOptionIndex = index,
            showAnswer = true,
            lastResponseMs = safeResponseMs,
            totalReps = state.totalReps + 1,
            totalCorrect = state.totalCorrect + if (isCorrect) 1 else 0,
            repsPerWord = newReps,
            bestResponsePerWord = bestMap,
            passedWordIds = newPassed,
            averageResponseMs = if (responseTimes.isEmpty()) 0 else responseTimes.average().toInt(),
        )

        viewModelScope.launch {
            sessionRecorder.recordRep(wordId)
            // Progress is read before updateProgress so recordAnswer receives the state from
            // before this answer.
            val prior = wordRepo.getProgress(wordId)
            val rating = if (isCorrect) ReviewRating.FAMILIAR else ReviewRating.AGAIN
            wordRepo.updateProgress(wordId, rating, ReviewContext(
                questionType = ReviewQuestionType.GRIND))
            sessionRecorder.recordAnswer(wordId, prior)
            flushStudyTime()
            if (safeResponseMs != null) {
                wordRepo.updateAdaptiveData(wordId, safeResponseMs, isCorrect, StudyMode.GRIND.rawValue)
            }
        }
    }

    fun advance() = nextQuestion()

    /**
     * Passes are only added, never removed, so raising the bar does not un-pass words that already
     * met an easier one.
     */
    fun setThreshold(ms: Int) {
        prefs.edit().putInt("grind_threshold_ms", ms).apply()
        val state = _uiState.value.copy(thresholdMs = ms)
        // Words whose best time already meets the new threshold count as passed.
        val newPassed = state.passedWordIds.toMutableSet()
        state.bestResponsePerWord.filterValues { state.isPassingTime(it) }.keys.forEach { newPassed.add(it) }
        _uiState.value = state.copy(passedWordIds = newPassed)
        // If the word on screen has just become passed, the view skips straight to a new question.
        state.currentWord?.let { if (newPassed.contains(it.word.id)) nextQuestion() }
    }

    private fun completeSession() {
        val state = _uiState.value
        // Guards against completing twice, which would record the session again.
        if (state.isCompleted) return
        val durationSeconds = StudyActivityClock.shared.activeSeconds(sessionStartMs)
        val finalState = state.copy(isCompleted = true, durationSeconds = durationSeconds)
        _uiState.value = finalState

        viewModelScope.launch {
            val pending = studyClock.pending(durationSeconds)
            studyClock.markCredited(durationSeconds)
            if (pending > 0) sessionRecorder.recordStudySeconds(pending)
            sessionRecorder.endSession(
                mode = StudyMode.GRIND,
                wordsStudied = finalState.totalReps,
                correct = finalState.totalCorrect,
                incorrect = finalState.totalReps - finalState.totalCorrect,
                durationSeconds = durationSeconds,
                creditedSeconds = studyClock.creditedSeconds,
                jlptLevel = currentLevel,
            )
        }
    }
}
