/*
 * Runs a study session's view model: it keeps the screen state in the shared `_uiState` flow,
 * builds multiple-choice options for each question, and finishes the session. On completion it
 * records the session once, checks achievements against streak and mastery totals, and then sets
 * or cancels the review reminder before marking the state complete. `loadTestOptions` suspends on
 * repository reads, so its result is applied only if the user is still on the same question.
 */
package com.pelrefen.japanese.ui.study

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.repository.WordRepository
import com.pelrefen.japanese.domain.model.StudyMode
import com.pelrefen.japanese.domain.model.WordDetail
import com.pelrefen.japanese.service.AchievementService
import com.pelrefen.japanese.service.PracticeBackfill
import com.pelrefen.japanese.service.SessionRecorder
import com.pelrefen.japanese.service.StudyClock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The state flow is passed in rather than created here, so whoever supplies it shares the same
 * state instance that this class reads and updates.
 */
class StudyViewModel(
    internal val wordRepo: WordRepository,
    private val sessionRecorder: SessionRecorder,
    private val achievementService: AchievementService,
    private val studyClock: StudyClock,
    internal val _uiState: MutableStateFlow<StudyUiState>,
) : ViewModel() {
    /**
     * The container supplies the database for backfill and the notification service for reminders.
     */
    private val app = AppContainer.getInstance()
    private var currentMode = StudyMode.REVIEW
    private var currentLevel = "N5"

    /**
     * Set once the current session has been recorded, so [recordSessionOnce]
     * writes the session only once.
     */
    private var sessionRecorded = false

    /**
     * Credits the study time and ends the session in [sessionRecorder], at most once.
     * Failures are swallowed.
     */
    private suspend fun recordSessionOnce() {
        if (sessionRecorded) return
        // The flag is set before the work runs, so a failed write is not retried by a later call.
        sessionRecorded = true
        val state = _uiState.value
        // Duration and counts come from one state snapshot, so the credited time and the recorded
        // session agree.
        val durationSeconds = elapsedSeconds(state.sessionStartTime)
        runCatching {
            creditStudyTime(durationSeconds, state.sessionStartTime)
            sessionRecorder.endSession(
                currentMode,
                state.wordDetails.size,
                state.correctCount,
                state.incorrectCount,
                durationSeconds,
                studyClock.creditedSeconds,
                currentLevel,
            )
        }
    }

    /**
     * Passes [freshIds] through [PracticeBackfill] for modes in [BACKFILL_MODES];
     * other modes get them back unchanged.
     */
    private suspend fun fillBatch(freshIds: List<Long>, level: String, limit: Int, mode: StudyMode): List<Long> =
        if (mode in BACKFILL_MODES) PracticeBackfill.fill(freshIds, level, limit, app.database) else freshIds

    /** 會話完成時呼叫 */
    private fun completeSessionNow() {
        clearStudyNotification()
        clearSessionState()
        // The snapshot is taken before launching, so achievement counts and duration reflect the
        // moment completion was requested, not later state changes.
        val sessionState = _uiState.value
        val sessionSeconds = elapsedSeconds(sessionState.sessionStartTime)

        viewModelScope.launch {
            recordSessionOnce()
            val currentStreak = sessionRecorder.computeCurrentStreak()
            val totalMastered = wordRepo.getTotalMasteredCount()
            val todayStats = sessionRecorder.getTodayStats()
            val newAchievements =
                achievementService.checkAndGrantAchievements(
                    currentStreak = currentStreak,
                    totalMastered = totalMastered,
                    todayCorrect = sessionState.correctCount,
                    todayTotal = sessionState.correctCount + sessionState.incorrectCount,
                    isReviewSession = currentMode == StudyMode.REVIEW,
                    newWordsLearned = todayStats?.wordsLearned ?: 0,
                    sessionMode = currentMode,
                )

            // Schedule review reminder
            val remaining = wordRepo.getReviewCount(currentLevel)
            val prefs = getPrefs()
            val dailyTarget = prefs.getInt("daily_target", 20)
            val todayCount = (todayStats?.wordsLearned ?: 0) + (todayStats?.wordsReviewed ?: 0)
            // Cancel review reminder if daily target already met
            if (remaining > 0 && (dailyTarget <= 0 || todayCount < dailyTarget)) {
                app.notificationService.scheduleReviewReminder(remaining)
            } else {
                app.notificationService.cancelReviewReminder()
            }

            // Cancel streak protection reminder
            app.notificationService.cancelStreakProtectionReminder()

            // Only the first newly granted achievement is surfaced, even if several were unlocked.
            _uiState.update { state ->
                state.copy(
                    isComplete = true,
                    unlockedAchievement = newAchievements.firstOrNull(),
                    durationSeconds = sessionSeconds,
                )
            }
        }
    }

    private suspend fun loadTestOptions(wordDetail: WordDetail) {
        val word = wordDetail.word
        // In test mode, questions whose index is in testZhToJa show the Japanese surface
        // as options; all others show the primary meaning.
        val currentStateBefore = _uiState.value
        // `indexOf` relies on `WordDetail` equality; a result of -1 falls back to meaning options.
        val wordIndexStaticFilter = currentStateBefore.wordDetails.indexOf(wordDetail)
        val showZhForThisWord = currentMode == StudyMode.TEST &&
            wordIndexStaticFilter >= 0 &&
            currentStateBefore.testZhToJa.contains(wordIndexStaticFilter)
        // Three same-level distractors plus the word itself.
        val sameLevel = wordRepo.getRandomWords(word.jlptLevel, word.id, 3)
        // The target word is appended last, so when `associateBy` meets a duplicate key the last
        // entry wins and the key still maps to the correct word; duplicates also shrink the option
        // count.
        val pool = sameLevel + word
        val shuffledPool = pool
        val optionPairs =
            if (showZhForThisWord) {
                shuffledPool.associateBy { it.kanji ?: it.kana }
            } else {
                shuffledPool.associateBy { it.primaryMeaning }
            }
        // Shuffling the keys randomises where the correct answer appears.
        val options = optionPairs.keys.shuffled()
        val readingsMap =
            if (showZhForThisWord) {
                shuffledPool
                    .mapNotNull { w ->
                        val option = w.kanji ?: w.kana
                        // Only kanji options get a reading; a word without kanji shows its kana
                        // and needs none.
                        if (option == w.kana) null else option to w.kana
                    }.toMap()
            } else {
                emptyMap()
            }

        // Guard against out-of-order completion (rapid prev/next): only apply if the user
        // is still on this same question.
        _uiState.update { state ->
            if (state.currentIndex == currentStateBefore.currentIndex &&
                state.currentWord?.word?.id == word.id
            ) {
                state.copy(
                    options = options,
                    optionWords = optionPairs,
                    readings = readingsMap,
                )
            } else {
                state
            }
        }
    }

    companion object {
        /**
         * The set is empty, so `fillBatch` returns `freshIds` unchanged for every mode.
         */
        private val BACKFILL_MODES = emptySet<StudyMode>()
    }
}
