/*
 * Restores a paused study session from saved preferences into the view model's UI state, and
 * decides how a finished session ends. restoreSession checks the saved summary and word ID list
 * right away and resets the mode, the answered set and the session ID. It then loads word details
 * in viewModelScope and rebuilds the current card, answered cards, counters and clock credit from
 * the same preferences. Last, it posts the study notification and prepares the queue; onCleared
 * removes that notification.
 */
package com.pelrefen.japanese.ui.study

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrefen.japanese.data.repository.WordRepository
import com.pelrefen.japanese.domain.model.StudyMode
import com.pelrefen.japanese.service.StudyClock
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class StudyViewModel(
    private val wordRepo: WordRepository
) : ViewModel() {

    private val studyClock = StudyClock(viewModelScope)

    /**
     * Holds the active seconds carried over from the saved session. It is never negative after a
     * restore.
     */
    private var restoredActiveSeconds = 0
    private var resumedSegmentStart: Long? = null

    private val _uiState = MutableStateFlow(StudyUiState())
    private var currentMode: StudyMode = StudyMode.NEW
    private var currentLevel = "N5"
    /**
     * Holds positions in the cards list, not word IDs. On restore they are rebuilt from stored
     * word IDs when those exist, so they match the order the details load in.
     */
    private val answeredIndices = mutableSetOf<Int>()

    /** Unique ID for the current study session (generated on start). */
    private var sessionId: String = ""

    /** IDs scheduled as new words for the active queue. */
    private val plannedNewIds = mutableSetOf<Long>()

    /**
     * restoreSession resets this to false, and completeSession only starts another batch while it
     * is true.
     */
    private var canContinueBatches = false

    /**
     * Returns true once a summary and word IDs are present, but loading runs later in a coroutine,
     * so true does not mean any details were found. Missing or empty saved state clears the
     * pending session and returns false.
     */
    fun restoreSession(): Boolean {
        val summary = pendingSummary(getPrefs(), currentUserKey()) ?: run {
            clearPendingSession(getPrefs())
            return false
        }
        val words = getPrefs()
            .getString("pending_session_word_ids", null)
            ?.split(",")
            ?.mapNotNull { it.toLongOrNull() }
            .orEmpty()
        if (words.isEmpty()) {
            clearPendingSession(getPrefs())
            return false
        }

        currentLevel = "N5"
        currentMode = summary.mode
        answeredIndices.clear()
        sessionId = UUID.randomUUID().toString()
        setCanContinueBatches(false)

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)
            // Duplicates are dropped before lookup, so details can be shorter than words and its
            // indices need not match stored positions.
            val details = wordRepo.getWordDetails(words.distinct())
            loadPriorProgress(details)
            if (details.isEmpty()) {
                clearPendingSession(getPrefs())
                _uiState.value = _uiState.value.copy(isLoading = false)
                return@launch
            }

            // Clamped so a stale index stays inside the loaded cards. details is non-empty here,
            // so lastIndex is at least 0.
            val savedIndex = getPrefs().getInt("pending_session_index", 0)
                .coerceIn(0, details.lastIndex)
            val stableAnsweredWordIds = getPrefs()
                .getString("pending_session_answered_word_ids", null)
                ?.split(",")
                ?.mapNotNull { it.toLongOrNull() }
                ?.toSet()
            var restoredIndex = savedIndex
            if (stableAnsweredWordIds != null) {
                answeredIndices.addAll(details.indices.filter { details[it].word.id in stableAnsweredWordIds })
                val currentWordId = getPrefs().getLong("pending_session_current_word_id", 0L)
                // Tries the saved current word's position first, then the first unanswered card
                // whose ID is at or after the saved index in the stored list, then any unanswered
                // card, then the last card. Example: words [5,7,9], index 1, answered {5}, current
                // word not found: the first unanswered card with ID 7 or 9 is picked.
                restoredIndex = details.indexOfFirst { it.word.id == currentWordId }.takeIf { it >= 0 }
                    ?: details.indices.firstOrNull { details[it].word.id in words.drop(getPrefs().getInt("pending_session_index", 0).coerceAtLeast(0)).toSet() && it !in answeredIndices }
                    ?: details.indices.firstOrNull { it !in answeredIndices }
                    ?: details.lastIndex
            } else {
                // This format stores positions instead of word IDs. If it is absent, every
                // position before savedIndex counts as answered, so savedIndex 3 gives {0,1,2}.
                val legacyAnswered = getPrefs()
                    .getString("pending_session_answered", null)
                    ?.split(",")
                    ?.mapNotNull { it.toIntOrNull() }
                    ?.filter { it in details.indices }
                    ?.toSet()
                    ?: (0 until savedIndex).toSet()
                answeredIndices.addAll(legacyAnswered)
            }
            // Moves forward to the first unanswered card at or after restoredIndex. If every later
            // card is answered, the index stays where it is.
            if (restoredIndex in answeredIndices) {
                restoredIndex = (restoredIndex until details.size).firstOrNull { it !in answeredIndices } ?: restoredIndex
            }
            val savedStart = getPrefs().getLong("pending_session_start", 0L)
            val now = newSessionStart()
            restoredActiveSeconds = getPrefs()
                .getInt("pending_session_active_seconds", 0)
                .coerceAtLeast(0)
            resumedSegmentStart = now
            // Clamped to 0..restoredActiveSeconds, so credited time never exceeds the restored
            // active time.
            studyClock.markCredited(
                getPrefs()
                    .getInt("pending_session_credited_seconds", 0)
                    .coerceIn(0, restoredActiveSeconds)
            )

            _uiState.value = _uiState.value.copy(
                cards = details,
                currentIndex = restoredIndex,
                sessionCorrect = getPrefs().getInt("pending_session_correct", 0),
                sessionIncorrect = getPrefs().getInt("pending_session_incorrect", 0),
                dailyLearnedCount = getPrefs().getInt("pending_session_learned", 0),
                dailyReviewedCount = getPrefs().getInt("pending_session_reviewed", 0),
                isLoading = false,
                needsSync = false,
                selectedAnswer = null,
                showReaction = false,
                audioRequest = "",
                audioVoiceKey = "",
                reviewComplete = false,
                sessionStartMs = savedStart.takeIf { it > 0 } ?: now,
                sessionStartElapsedMs = System.currentTimeMillis(),
                studyLevel = currentLevel,
                isFavoritesMode = false
            )
            recomputeAnswerGate()
            // On every path restoredIndex lies within details.indices, so this lookup stays in
            // range.
            loadFavoriteState(details[restoredIndex].word.id)
            pushStudyNotification()
            plannedNewIds.clear()
            prepareEngineForQueue(details)
        }
        return true
    }

    override fun onCleared() {
        clearStudyNotification()
        super.onCleared()
    }

    // ── Internal ──────────────────────────────────────────────────────

    /**
     * Completes the study session.
     * In endless mode, starts the next batch when more batches can follow and
     * nothing is loading; otherwise completes the session right away.
     */
    private fun completeSession() {
        // The loading check keeps a new batch from starting while cards are still being fetched.
        if (isEndlessMode() && canContinueBatches && !_uiState.value.isLoading) {
            startNextBatch()
        } else {
            completeSessionNow()
        }
    }
}
