/*
 * Drives the verb conjugation screen: it loads the verbs of a level or a single given word, shows
 * the conjugation table for the current word, and runs multiple-choice drills built from
 * ConjugationEngine output. All screen data lives in one immutable ConjugationUiState held in a
 * StateFlow, and every action replaces it with a modified copy. A drill starts with startDrill,
 * then each question goes through submitAnswer and advanceToNext, and restartDrill or stopDrill
 * ends it. Each answer is logged in the background, and study time is credited step by step
 * through flushStudyTime.
 */
package com.pelrefen.japanese.ui.study

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.domain.algorithm.ConjugationEngine
import com.pelrefen.japanese.domain.algorithm.ConjugationForm
import com.pelrefen.japanese.domain.algorithm.ConjugationResult
import com.pelrefen.japanese.service.StudyActivityClock
import com.pelrefen.japanese.service.StudyClock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ConjugationViewModel : ViewModel() {
    private val app = AppContainer.instance
    private val wordRepo = app.wordRepository
    private val sessionRecorder = app.sessionRecorder
    /**
     * flushStudyTime asks this clock for the part of the drill's active seconds not yet credited;
     * startDrill resets it for each new drill.
     */
    private val studyClock = StudyClock()

    private val _uiState = MutableStateFlow(ConjugationUiState())
    val uiState: StateFlow<ConjugationUiState> = _uiState.asStateFlow()

    /** 将自练习开始以来尚未记入的有效学习秒数写入会话记录。 */
    fun flushStudyTime() {
        val start = _uiState.value.drillStartTime
        // A start time of zero or less means no drill has started, so nothing is credited.
        if (start <= 0L) return
        // Active seconds are measured from the drill start, not from the last flush; the clock
        // below turns that total into the new part only.
        val seconds = StudyActivityClock.shared.activeSeconds(start)
        viewModelScope.launch {
            val delta = studyClock.pending(seconds)
            studyClock.markCredited(seconds)
            if (delta > 0) sessionRecorder.recordStudySeconds(delta)
        }
    }

    // 当前题目开始作答的时间，用于计算作答耗时；每道题开始时重置。
    private var questionStartAt = System.currentTimeMillis()
    // 同一轮练习共用的复习会话 id。
    private var drillSessionId = java.util.UUID.randomUUID().toString()

    /**
     * isLoading stays true until the coroutine in loadData publishes the words.
     */
    fun initWithLevel(level: String) {
        _uiState.value = _uiState.value.copy(level = level, isLoading = true)
        loadData()
    }

    /**
     * Single-word mode: singleWord makes startDrill build questions from this verb only.
     */
    fun initWithWord(word: Word) {
        _uiState.value = _uiState.value.copy(singleWord = word, isLoading = true)
        viewModelScope.launch {
            val table = ConjugationEngine.conjugate(word)
            _uiState.value = _uiState.value.copy(
                currentWord = word,
                words = listOf(word),
                conjugationTable = table,
                isLoading = false,
            )
        }
    }

    private fun loadData() {
        viewModelScope.launch {
            val state = _uiState.value
            // At most 200 verbs of the level are fetched; an empty result leaves currentWord null
            // and the table empty.
            val words = wordRepo.getVerbsByLevel(state.level, 200)
            val first = words.firstOrNull()
            val table = first?.let { ConjugationEngine.conjugate(it) } ?: emptyList()
            _uiState.value = _uiState.value.copy(
                words = words,
                currentWord = first,
                conjugationTable = table,
                isLoading = false,
            )
        }
    }

    fun selectWord(word: Word) {
        // Conjugation runs on the caller's thread before the state is replaced.
        val table = ConjugationEngine.conjugate(word)
        _uiState.value = _uiState.value.copy(
            currentWord = word,
            conjugationTable = table,
        )
    }

    fun nextWord() {
        val state = _uiState.value
        // indexOf gives -1 when there is no current word, so nextWord then selects the first word;
        // on the last word the index is clamped and that same word is selected again.
        val idx = state.words.indexOf(state.currentWord)
        val nextIdx = (idx + 1).coerceAtMost(state.words.lastIndex)
        state.words.getOrNull(nextIdx)?.let { selectWord(it) }
    }

    fun previousWord() {
        val state = _uiState.value
        val idx = state.words.indexOf(state.currentWord)
        // Clamped at 0: from the first word, or with no current word (idx -1 gives -2), the first
        // word is selected.
        val prevIdx = (idx - 1).coerceAtLeast(0)
        state.words.getOrNull(prevIdx)?.let { selectWord(it) }
    }

    // --- Drill Mode ---

    fun setFormFilter(filter: DrillFormFilter) {
        _uiState.value = _uiState.value.copy(formFilter = filter)
    }

    fun toggleSelectedForm(form: ConjugationForm) {
        // The selection never becomes empty: removing the only remaining form is ignored, so a
        // CUSTOM drill always has at least one form.
        val current = _uiState.value.selectedForms.toMutableSet()
        if (form in current) {
            if (current.size > 1) current.remove(form)
        } else {
            current.add(form)
        }
        _uiState.value = _uiState.value.copy(selectedForms = current)
    }

    fun setQuestionCount(count: Int) {
        _uiState.value = _uiState.value.copy(questionCount = count)
    }

    fun setSelectedTab(tab: Int) {
        _uiState.value = _uiState.value.copy(selectedTab = tab)
    }

    fun startDrill() {
        val state = _uiState.value
        val forms = when (state.formFilter) {
            DrillFormFilter.ALL -> ConjugationForm.drillForms
            DrillFormFilter.P0 -> ConjugationForm.p0Forms
            DrillFormFilter.CUSTOM -> state.selectedForms.toList()
        }
        if (forms.isEmpty()) return

        // A single word from initWithWord takes precedence; otherwise up to 20 random verbs from
        // the loaded list are used.
        val verbList = state.singleWord?.let { listOf(it) } ?: state.words.shuffled().take(20)
        if (verbList.isEmpty()) return

        val questions = mutableListOf<DrillQuestion>()
        for (verb in verbList) {
            val allResults = ConjugationEngine.conjugate(verb)
            val resultMap = allResults.associateBy { it.form }

            for (form in forms) {
                // Forms the engine did not produce for this verb are skipped.
                val target = resultMap[form] ?: continue
                val correctAnswer = target.kana
                val distractors = generateDistractors(verb, form, correctAnswer, allResults, verbList)

                // 去重后再打乱，选项数可能少于 4。
                val options = (distractors + correctAnswer).distinct()
                val shuffled = options.shuffled()
                // The correct answer is always among the options, so correctIdx is never -1.
                val correctIdx = shuffled.indexOf(correctAnswer)

                questions.add(DrillQuestion(
                    word = verb,
                    targetForm = form,
                    correctAnswer = correctAnswer,
                    options = shuffled,
                    correctIndex = correctIdx,
                    ruleExplanation = target.ruleExplanation,
                ))
            }
        }

        // Candidates are verbs times forms, e.g. 20 verbs and 3 forms give 60 questions, shuffled
        // and cut to questionCount such as 10; if fewer exist, all are kept.
        val shuffledQuestions = questions.shuffled().take(state.questionCount)

        // 每轮练习使用新的会话 id，并重置学习计时。
        drillSessionId = java.util.UUID.randomUUID().toString()
        questionStartAt = System.currentTimeMillis()
        // The clock is reset so time credited in an earlier drill is not subtracted from the new
        // one.
        studyClock.reset()
        _uiState.value = state.copy(
            drillQuestions = shuffledQuestions,
            currentDrillIndex = 0,
            drillCorrectCount = 0,
            drillIncorrectCount = 0,
            isDrilling = true,
            isDrillCompleted = false,
            drillStartTime = System.currentTimeMillis(),
            userAnswer = null,
            isAnswerCorrect = null,
        )
    }

    fun submitAnswer(answer: String): Boolean {
        val state = _uiState.value
        // With no current question, the answer is reported as wrong and the state is left
        // unchanged.
        val question = state.currentQuestion ?: return false
        val isCorrect = answer == question.correctAnswer

        val newMastery = state.formMastery.toMutableMap()
        // Mastery is keyed by the form's rawValue and stays within 0 to 5: a right answer at 5
        // stays 5, a wrong answer at 0 stays 0, and an unseen form starts from 0.
        val key = question.targetForm.rawValue
        val current = newMastery[key] ?: 0
        newMastery[key] = if (isCorrect) (current + 1).coerceAtMost(5) else (current - 1).coerceAtLeast(0)

        _uiState.value = state.copy(
            drillCorrectCount = if (isCorrect) state.drillCorrectCount + 1 else state.drillCorrectCount,
            drillIncorrectCount = if (!isCorrect) state.drillIncorrectCount + 1 else state.drillIncorrectCount,
            formMastery = newMastery,
            userAnswer = answer,
            isAnswerCorrect = isCorrect,
        )

        // Logging comes after the state update, so the verdict shows without waiting for storage.
        recordDrillLog(question, answer, isCorrect)
        return isCorrect
    }

    private fun recordDrillLog(q: DrillQuestion, answer: String, isCorrect: Boolean) {
        // 逐题写入复习日志并记录变位答题；任一步失败都不影响练习流程。
        val latencyMs = StudyActivityClock.shared.responseMilliseconds(questionStartAt)
        viewModelScope.launch {
            runCatching {
                val ctx = com.pelrefen.japanese.domain.model.ReviewContext(
                    questionType = com.pelrefen.japanese.domain.model.ReviewQuestionType.CONJUGATION,
                    sessionId = drillSessionId,
                    latencyMs = latencyMs,
                    userAnswer = answer,
                    correctAnswer = q.correctAnswer,
                    verdict = if (isCorrect) com.pelrefen.japanese.domain.model.ReviewVerdict.CORRECT else com.pelrefen.japanese.domain.model.ReviewVerdict.WRONG,
                    promptRef = "conjugation:${q.targetForm.rawValue}",
                    errorType = if (isCorrect) null else com.pelrefen.japanese.domain.model.ErrorType.CONJUGATION,
                )
                wordRepo.recordReviewLogOnly(
                    q.word.id, ctx,
                    if (isCorrect) com.pelrefen.japanese.domain.model.ReviewRating.FAMILIAR
                    else com.pelrefen.japanese.domain.model.ReviewRating.AGAIN,
                )
            }
            // Separate runCatching blocks mean a failed review log still lets the session recorder
            // count the answer.
            runCatching { sessionRecorder.recordConjugationAnswer(q.word.id) }
        }
        // Crediting time after every answer keeps the recorded study seconds current even if the
        // drill is abandoned.
        flushStudyTime()
    }

    fun advanceToNext() {
        val state = _uiState.value
        val next = state.currentDrillIndex + 1
        // Timing restarts here, so time spent reading the last answer's feedback does not count
        // toward the next question.
        questionStartAt = System.currentTimeMillis()
        // Past the last question, the index is left unchanged and only the completion flag is set.
        if (next >= state.drillQuestions.size) {
            _uiState.value = state.copy(
                isDrillCompleted = true,
                userAnswer = null,
                isAnswerCorrect = null,
            )
        } else {
            _uiState.value = state.copy(
                currentDrillIndex = next,
                userAnswer = null,
                isAnswerCorrect = null,
            )
        }
    }

    fun restartDrill() {
        // Time is credited before the drill state is cleared; formMastery and the drill settings
        // survive the reset.
        flushStudyTime()
        _uiState.value = _uiState.value.copy(
            isDrilling = false,
            isDrillCompleted = false,
            drillQuestions = emptyList(),
            currentDrillIndex = 0,
            drillCorrectCount = 0,
            drillIncorrectCount = 0,
            userAnswer = null,
            isAnswerCorrect = null,
        )
    }

    fun stopDrill() {
        // Stopping and restarting both return the screen to the non-drill state.
        restartDrill()
    }

    /** 干扰项生成：最多 3 个不同的错误答案 */
    private fun generateDistractors(
        verb: Word,
        targetForm: ConjugationForm,
        correctKana: String,
        allResults: List<ConjugationResult>,
        verbList: List<Word>,
    ): List<String> {
        val distractors = mutableSetOf<String>()

        // 从同一动词的其他变位形式取干扰项
        for (other in allResults.filter { it.form != targetForm && it.kana != correctKana }.shuffled().take(2)) {
            distractors.add(other.kana)
        }

        // 从其他动词取同一变位形式
        val otherVerbs = verbList.filter { it.id != verb.id }.shuffled().take(3)
        for (otherVerb in otherVerbs) {
            val otherResult = ConjugationEngine.conjugateSingleForm(otherVerb, targetForm) ?: continue
            if (otherResult.kana != correctKana) distractors.add(otherResult.kana)
        }

        // The set keeps insertion order, so same-verb distractors come first when more than 3 were
        // gathered; duplicates collapse, so fewer than 3 can be returned.
        return distractors.take(3)
    }

}
