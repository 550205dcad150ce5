/*
 * Records a learner's rating for the word on screen. It first blocks a repeat rating, then works
 * out the verdict and whether the answer counts as correct, and updates the session counters in
 * the UI state. After that it starts a background write. Practice modes store the answer through a
 * practice path, while the other modes update review progress. Both paths then update adaptive
 * timing, check fatigue, tally the session and flush study time. When a pendingContext is present,
 * it replaces the built-in context and is used by one rating only.
 */
package com.pelrefen.japanese.ui.study

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrefen.japanese.data.repository.WordRepository
import com.pelrefen.japanese.domain.model.ErrorType
import com.pelrefen.japanese.domain.model.ReviewContext
import com.pelrefen.japanese.domain.model.ReviewQuestionType
import com.pelrefen.japanese.domain.model.ReviewRating
import com.pelrefen.japanese.domain.model.ReviewVerdict
import com.pelrefen.japanese.domain.model.StudyMode
import com.pelrefen.japanese.service.ErrorFeedback
import com.pelrefen.japanese.service.GradeResult
import com.pelrefen.japanese.service.SessionRecorder
import com.pelrefen.japanese.service.StudyActivityClock
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class StudyViewModel(
    private val wordRepo: WordRepository,
    private val sessionRecorder: SessionRecorder,
) : ViewModel() {
    private val activityClock = StudyActivityClock()
    private val _uiState = MutableStateFlow(StudyUiState())
    private var currentMode: StudyMode = StudyMode.CLASSIC
    /**
     * Indices already rated; add returns false for a repeat, so each index is rated at most once.
     */
    private val answeredIndices = mutableSetOf<Int>()
    private var sessionId: String = ""
    /**
     * A missing entry counts as not hidden, because only a stored true is read as hidden.
     */
    private val hiddenAtDisplay = mutableMapOf<Int, Boolean>()
    private var answeredCount = 0
    /**
     * Each rating replaces this with its own write job.
     */
    private var ratingWriteJob: Job? = null
    private var pendingContext: ReviewContext? = null

    fun recordRating(rating: ReviewRating) {
        val state = _uiState.value
        val currentWord = state.currentWord ?: return
        val wordId = currentWord.word.id
        if (!answeredIndices.add(state.currentIndex)) return
        val responseMs = activityClock.responseMilliseconds(
            state.wordDisplayStartTime,
        )
        // With no pending context, a default ReviewContext resolves the verdict from the rating
        // alone.
        val verdict = (pendingContext?.resolvedVerdict(rating)) ?: ReviewContext().resolvedVerdict(rating)
        val isCorrect = WordRepository.countsAsCorrect(verdict, rating.quality)
        _uiState.update { it.copy(canRate = true) }
        // AGAIN shows forgot feedback only when the user self-rated a flashcard, meaning no
        // pending context in CLASSIC or SIMPLE mode.
        if (rating == ReviewRating.AGAIN && pendingContext == null &&
            (currentMode == StudyMode.CLASSIC || currentMode == StudyMode.SIMPLE)) {
            val forgot = GradeResult(
                verdict = ReviewVerdict.WRONG,
                errorType = ErrorType.FORGOT,
                quality = ReviewRating.AGAIN,
                answerKanji = currentWord.word.kanji ?: currentWord.word.kana,
            )
            _uiState.update { it.copy(errorFeedback = ErrorFeedback.build(forgot, currentWord, "")) }
        }
        val isFlashcardSelfRating = pendingContext == null &&
                 (currentMode == StudyMode.CLASSIC || currentMode == StudyMode.SIMPLE)
        val wasHiddenAtDisplay = hiddenAtDisplay[state.currentIndex] == true
        // The fallback context stores an empty user answer and FORGOT for AGAIN, and null for both
        // otherwise; the correct answer prefers kanji and falls back to kana.
        val baseContext = pendingContext ?: ReviewContext(
            questionType = ReviewQuestionType.fromStudyMode(currentMode),
            sessionId = sessionId,
            responseTimeMillis = responseMs,
            userAnswer = if (rating == ReviewRating.AGAIN) "" else null,
            correctAnswer = currentWord.word.kanji ?: currentWord.word.kana,
            errorType = if (rating == ReviewRating.AGAIN) ErrorType.FORGOT else null,
        )
        // The clock is asked again, and a null result clears the response time even on a pending
        // context.
        val context = withRatingExperiment(
            if (activityClock.responseMilliseconds(state.wordDisplayStartTime) == null) {
                baseContext.copy(responseTimeMillis = null)
            } else {
                baseContext
            },
        )
        // Cleared so the next word cannot reuse this word's context.
        pendingContext = null
        answeredCount += 1
        _uiState.update {
            val correct = it.correctCount + if (isCorrect) 1 else 0
            val incorrect = it.incorrectCount + if (!isCorrect) 1 else 0
            val total = correct + incorrect
            // For example, 3 correct and 1 incorrect gives total 4 and accuracy 0.75.
            val acc = if (total > 0) correct.toDouble() / total else 0.0
            it.copy(correctCount = correct, incorrectCount = incorrect, sessionAccuracy = acc)
        }
        ratingWriteJob = viewModelScope.launch {
            // Practice modes record the answer separately instead of updating SRS progress.
            if (currentMode in PRACTICE_MODES) {
                // Read before the write so the recorder compares against the earlier state; a
                // failed read becomes null.
                val priorPractice = runCatching { wordRepo.getProgress(wordId) }.getOrNull()
                // The session is tallied only when the practice write reports true.
                if (wordRepo.recordPracticeAnswer(wordId, rating, context)) {
                    tallySession(sessionRecorder.recordAnswer(wordId, priorPractice))
                }
                responseMs?.let { wordRepo.updateAdaptiveData(wordId, it, isCorrect, currentMode.rawValue) }
                maybeCheckFatigue()
                sessionRecorder.recordRep(wordId)
                flushStudyTime()
                return@launch
            }
            // Read before updateProgress so RecallFirstGate and the recorder both see progress as
            // it was before this rating.
            val prior = runCatching { wordRepo.getProgress(wordId) }.getOrNull()
            // Only flashcard self-ratings get a hintUsed flag, based on review status and whether
            // the word was hidden at display.
            val writeContext = if (isFlashcardSelfRating) {
                context.copy(
                    hintUsed = RecallFirstGate.hintUsed(
                        RecallFirstGate.isReview(prior), wasHiddenAtDisplay,
                    ),
                )
            } else {
                context
            }
            wordRepo.updateProgress(wordId, rating, writeContext)
            responseMs?.let { wordRepo.updateAdaptiveData(wordId, it, isCorrect, currentMode.rawValue) }
            maybeCheckFatigue()
            tallySession(sessionRecorder.recordAnswer(wordId, prior))
            sessionRecorder.recordRep(wordId)
            flushStudyTime()
        }
    }
}
