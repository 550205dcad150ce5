/*
 * Runs a flashcard review session. It loads a batch of due words for a level, lets the user flip
 * and rate one card at a time, and records progress, study time and achievements. All screen data
 * lives in one ReviewUiState flow: loading replaces it wholesale, while flipping and rating copy
 * it forward. Active study time is credited in steps through a StudyClock, so each rating records
 * only seconds not yet credited. Expected call order is init, then flip and rate per card until
 * the batch ends, then startNextRound.
 */
package com.pelrefen.japanese.ui.study

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.data.repository.WordRepository
import com.pelrefen.japanese.domain.model.ReviewBatch
import com.pelrefen.japanese.domain.model.ReviewContext
import com.pelrefen.japanese.domain.model.ReviewQuestionType
import com.pelrefen.japanese.domain.model.ReviewRating
import com.pelrefen.japanese.domain.model.StudyMode
import com.pelrefen.japanese.service.StudyActivityClock
import com.pelrefen.japanese.service.StudyClock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Both parameters default to reading the auto_play setting (true if unset) and playing audio;
 * passing others lets the class run without touching preferences or sound.
 */
class ReviewViewModel(
    private val autoPlayEnabled: () -> Boolean = {
        AppContainer.instance.prefs("settings").getBoolean("auto_play", true)
    },
    private val pronounce: suspend (Word) -> Unit = { word ->
        AppContainer.instance.audioService.playWord(word)
    },
) : ViewModel() {
    private val app = AppContainer.instance
    private val wordRepo = app.wordRepository
    private val sessionRecorder = app.sessionRecorder
    private val achievementService = app.achievementService

    private val studyClock = StudyClock()

    // Records active study time that has not been credited yet.
    fun flushStudyTime() {
        val startTime = _uiState.value.sessionStartTime
        // A start time of zero or less means no session has loaded yet, so nothing is credited.
        if (startTime <= 0L) return
        val active = StudyActivityClock.shared.activeSeconds(startTime)
        viewModelScope.launch {
            // Taking pending and then marking the same total as credited keeps the next flush from
            // recording these seconds again; a zero or negative delta records nothing.
            val delta = studyClock.pending(active)
            studyClock.markCredited(active)
            if (delta > 0) sessionRecorder.recordStudySeconds(delta)
        }
    }

    private val _uiState = MutableStateFlow(ReviewUiState())
    val uiState: StateFlow<ReviewUiState> = _uiState.asStateFlow()

    // Holds the last card index that was auto-pronounced. Loading resets it to null so index 0 of
    // a new batch plays again.
    private var autoPlayedIndex: Int? = null
    private var currentLevel = "N5"
    private var loadedLevel: String? = null

    fun initReviewSession(level: String) {
        // A repeat call for the already loaded level keeps the running session; startNextRound
        // bypasses this check to force a fresh batch.
        if (loadedLevel == level) return
        loadReviewSession(level)
    }

    private fun loadReviewSession(level: String) {
        currentLevel = level
        loadedLevel = level
        autoPlayedIndex = null

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)

            // Batch size comes from settings, default 30, and is passed through ReviewBatch.clamp
            // before querying.
            val batch = ReviewBatch.clamp(
                app.prefs("settings").getInt("review_batch_size", 30)
            )
            val ids = wordRepo.getReviewWordIds(limit = batch, level = level)
            val words = wordRepo.getWordDetails(ids)
            // The due total is counted separately because it can exceed the batch that was loaded.
            val totalDue = wordRepo.getReviewCount(level)
            studyClock.reset()
            // Replacing the whole state zeroes index, counts, flip and overlay, and starts a new
            // session clock.
            _uiState.value = ReviewUiState(
                wordDetails = words,
                isLoading = false,
                sessionStartTime = System.currentTimeMillis(),
                dueTotalAtStart = totalDue,
            )
        }
    }

    fun startNextRound() {
        loadReviewSession(currentLevel)
    }

    fun flipCard() {
        val state = _uiState.value
        // Flipping is one-way; only a rating turns the card back over.
        if (state.isFlipped) return
        _uiState.value = state.copy(isFlipped = true)
        // Pronounce each card at most once per session index.
        val word = state.currentWord?.word ?: return
        // Example: flipping index 2 plays audio and stores 2, so the word is not pronounced again
        // until another index is shown.
        if (autoPlayEnabled() && autoPlayedIndex != state.currentIndex) {
            autoPlayedIndex = state.currentIndex
            viewModelScope.launch {
                pronounce(word)
            }
        }
    }

    fun dismissAchievementOverlay() {
        _uiState.value = _uiState.value.copy(unlockedAchievement = null)
    }

    // Blocks a second rating while the previous one is still saving; it is cleared in finally even
    // if a repository call throws.
    private var isRating = false

    fun rateWord(rating: ReviewRating) {
        if (isRating) return
        val state = _uiState.value
        if (state.isSessionComplete) return
        val detail = state.currentWord ?: return
        // Correctness for the session counts uses a default ReviewContext, while stored progress
        // uses the REVIEW question type.
        val counted = ReviewContext().resolvedVerdict(rating)
        val isCorrect = WordRepository.countsAsCorrect(counted, rating.quality)

        isRating = true
        viewModelScope.launch {
            try {
                val wordId = detail.word.id
                // Progress is read before updating so recordAnswer gets the prior state.
                val before = wordRepo.getProgress(wordId)
                wordRepo.updateProgress(
                    wordId = wordId,
                    rating = rating,
                    context = ReviewContext(questionType = ReviewQuestionType.REVIEW),
                )
                sessionRecorder.recordAnswer(wordId, before)
                flushStudyTime()

                // Counts come from the snapshot taken before launch, for example 4 correct and 1
                // incorrect plus a correct rating gives 5 and 1.
                val newCorrect = state.correctCount + if (isCorrect) 1 else 0
                val newIncorrect = state.incorrectCount + if (!isCorrect) 1 else 0
                val nextIndex = state.currentIndex + 1

                // With 30 words, rating index 29 gives 30, which ends the session.
                if (nextIndex >= state.wordDetails.size) {
                    // Duration is total active time since start; focusedSeconds is what the clock
                    // has credited.
                    val totalSeconds = StudyActivityClock.shared.activeSeconds(state.sessionStartTime)
                    val delta = studyClock.pending(totalSeconds)
                    studyClock.markCredited(totalSeconds)
                    if (delta > 0) sessionRecorder.recordStudySeconds(delta)
                    sessionRecorder.endSession(
                        StudyMode.REVIEW,
                        wordsStudied = state.wordDetails.size,
                        correct = newCorrect,
                        incorrect = newIncorrect,
                        durationSeconds = totalSeconds,
                        creditedSeconds = studyClock.creditedSeconds,
                        jlptLevel = currentLevel,
                    )
                    val streak = sessionRecorder.computeCurrentStreak()
                    val totalMastered = wordRepo.getTotalMasteredCount()
                    val todayStats = sessionRecorder.getTodayStats()
                    val newAchievements = achievementService.checkAndGrantAchievements(
                        currentStreak = streak,
                        totalMastered = totalMastered,
                        sessionCorrect = newCorrect,
                        sessionTotal = newCorrect + newIncorrect,
                        isReviewSession = true,
                        todayWordsLearned = todayStats?.wordsLearned ?: 0,
                        sessionMode = StudyMode.REVIEW,
                    )
                    // Only the first newly granted achievement is shown; dismissAchievementOverlay
                    // clears it.
                    val overlay = newAchievements.firstOrNull()
                    // Due words still left for this level after the batch, shown alongside
                    // dueTotal.
                    val remaining = wordRepo.getReviewCount(currentLevel)
                    _uiState.value = state.copy(
                        correctCount = newCorrect,
                        incorrectCount = newIncorrect,
                        isSessionComplete = true,
                        unlockedAchievement = overlay,
                        remainingDue = remaining,
                    )
                } else {
                    // The next card always starts face down.
                    _uiState.value = state.copy(
                        currentIndex = nextIndex,
                        isFlipped = false,
                        correctCount = newCorrect,
                        incorrectCount = newIncorrect,
                    )
                }
            } finally {
                isRating = false
            }
        }
    }
}
