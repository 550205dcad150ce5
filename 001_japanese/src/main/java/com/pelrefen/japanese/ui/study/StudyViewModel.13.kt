/*
 * Keeps a study session's UI state in a state flow, along with the current mode, a study clock and
 * the set of answered card positions. saveSessionState writes a snapshot of an unfinished session
 * into preferences under "pending_session_" keys, and clearSessionState hands removal of that
 * snapshot to the companion.
 */
package com.pelrefen.japanese.ui.study

import androidx.lifecycle.ViewModel
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.domain.model.StudyMode
import com.pelrefen.japanese.service.StudyClock
import kotlinx.coroutines.flow.MutableStateFlow

class StudyViewModel(
    private val app: AppContainer
) : ViewModel() {

    /**
     * Starts at the default state; saveSessionState reads its current value when it runs.
     */
    private val _uiState = MutableStateFlow(StudyUiState())
    private var currentMode = StudyMode.NEW
    private val studyClock = StudyClock()
    /**
     * Holds positions in wordDetails, not word ids. The snapshot stores them both as sorted
     * positions and as the word ids found at those positions.
     */
    private val answeredIndices = mutableSetOf<Int>()

    private fun clearStudyNotification() {
        // Any exception from clearing the notification is swallowed, so callers never fail because
        // of it.
        runCatching {
            app.notificationService.clearStudyProgress()
        }
    }

    private fun saveSessionState() {
        if (currentMode !in RESUMABLE_MODES) return
        val state = _uiState.value
        // An empty or completed session writes nothing and leaves any earlier snapshot untouched.
        if (state.wordDetails.isEmpty() || state.isSessionComplete) return
        // Defaults to -1 when no snapshot is stored, so the comparison below normally fails.
        val savedStart = prefs.getLong("pending_session_start", -1L)
        // When the stored session is this same session, keep the larger credited time.
        val savedCreditedSeconds = if (savedStart == state.sessionStartTime) {
            // For example, a stored value of 120 and a clock value of 90 save 120.
            maxOf(studyClock.creditedSeconds, prefs.getInt("pending_session_credited_seconds", 0))
        } else {
            studyClock.creditedSeconds
        }
        // All keys go into one editor batch committed with apply(). The current word id falls back
        // to 0 when there is no current word, and answered positions past the end of wordDetails
        // are skipped in the id list.
        prefs.edit()
            .putString(
                "pending_session_word_ids",
                state.wordDetails.joinToString(separator = ",") { it.word.id.toString() },
            )
            .putInt("pending_session_index", state.currentIndex)
            .putString("pending_session_mode", currentMode.rawValue)
            .putInt("pending_session_learned", state.sessionLearned)
            .putInt("pending_session_reviewed", state.sessionReviewed)
            .putLong("pending_session_start", state.sessionStartTime)
            .putInt(
                "pending_session_active_seconds",
                elapsedSeconds(state.sessionStartTime),
            )
            .putInt("pending_session_credited_seconds", savedCreditedSeconds)
            .putInt("pending_session_correct", state.correctCount)
            .putInt("pending_session_incorrect", state.incorrectCount)
            .putString(
                "pending_session_answered",
                answeredIndices.sorted().joinToString(","),
            )
            .putString(
                "pending_session_answered_word_ids",
                answeredIndices.sorted()
                    .mapNotNull { state.wordDetails.getOrNull(it)?.word?.id }
                    .joinToString(","),
            )
            .putLong("pending_session_current_word_id", state.currentWord?.word?.id ?: 0L)
            .putLong("pending_session_saved_at", System.currentTimeMillis())
            .putString("pending_session_user", currentUserKey())
            .apply()
    }

    fun clearSessionState() = Companion.clearPendingSession(prefs)

    /**
     * Returns "guest" when no user id is available.
     */
    private fun currentUserKey(): String = app.authService.currentUserId ?: "guest"
}
