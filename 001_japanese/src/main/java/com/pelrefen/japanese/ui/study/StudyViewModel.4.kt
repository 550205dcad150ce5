/*
 * Keeps the study session's UI state in a MutableStateFlow and resets it whenever a new list of
 * word details arrives. The reset copies the private level and pending grammar ids into the state,
 * then recomputes the answer gate, loads the first word's favorite flag in a coroutine and pushes
 * a notification.
 */
package com.pelrefen.japanese.ui.study

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrefen.japanese.domain.model.WordDetail
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class StudyViewModel : ViewModel() {

    private val _uiState = MutableStateFlow(StudyUiState())
    private var currentLevel: String = ""
    /**
     * Set back to false on every load, so each loaded list starts unrecorded.
     */
    private var sessionRecorded: Boolean = false
    private var pendingGrammarIds: List<Long> = emptyList()

    // Starts a fresh session over the loaded words: progress counters and per-question
    // state are reset, the rest of the UI state is kept.
    private fun applyLoadedDetails(details: List<WordDetail>) {
        sessionRecorded = false
        _uiState.value = _uiState.value.copy(
            details = details,
            currentIndex = 0,
            correctCount = 0,
            wrongCount = 0,
            attemptCount = 0,
            currentWrongTries = 0,
            showAnswer = false,
            answered = false,
            lastAnswerCorrect = false,
            selectedChoice = null,
            favorite = false,
            typedAnswer = "",
            feedback = "",
            sessionStartedAt = newSessionStart(),
            questionShownAt = System.currentTimeMillis(),
            currentLevel = currentLevel,
            finished = false,
            pendingGrammarIds = pendingGrammarIds,
            sessionEndReason = null,
            charChoiceChosenIndex = null,
            meaningChosenIndex = null,
            practiceOverlay = null,
            actionError = null,
        )
        // Runs after the state copy, so the gate reads the reset fields.
        recomputeAnswerGate()
        // An empty list launches no favorite lookup, and favorite stays false from the copy.
        if (details.isNotEmpty()) {
            viewModelScope.launch {
                loadFavoriteState(details.first().word.id)
            }
        }
        pushStudyNotification()
    }
}
