/*
 * Steps a study session through its word list, all held in one state flow. nextWord moves the
 * index forward, resets the per-question fields, pauses at group boundaries in classic mode and
 * calls completeSession after the last word. applyFatigueReduction drops the later half of the
 * planned new words still ahead, then remaps every map keyed by word position so it stays aligned
 * with wordDetails. The dismiss and end methods only clear dialog fields or finish the session at
 * once.
 */
package com.pelrefen.japanese.ui.study

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrefen.japanese.domain.model.StudyMode
import com.pelrefen.japanese.platform.AppToast
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class StudyViewModel : ViewModel() {

    private val _uiState = MutableStateFlow(StudyUiState(isLoading = true))

    private var currentMode = StudyMode.CLASSIC

    /**
     * Word ids checked against wd.word.id, so applyFatigueReduction can pick out which upcoming
     * words are droppable.
     */
    private val plannedNewIds = mutableSetOf<Long>()
    /** 真题干扰 interstitial 位置与内容（key = 在 wordDetails 中的插入 index）。 */
    private val interstitials = mutableMapOf<Int, InterventionCardData>()

    private fun applyFatigueReduction() {
        val state = _uiState.value
        // Planned new words still ahead of the current position; the later half of them is dropped.
        val unwrittenNewWords = state.wordDetails.mapIndexedNotNull { index, wd ->
            if (index > state.currentIndex && plannedNewIds.contains(wd.word.id)) index to wd else null
        }
        // In both early returns the flag is still set, while the word list is left unchanged.
        if (unwrittenNewWords.isEmpty()) {
            _uiState.update { it.copy(fatigueIntervened = true) }
            return
        }
        // Integer division: one new word ahead gives 0, so nothing is dropped; five ahead gives 2,
        // and the last two go.
        val droppedCount = unwrittenNewWords.size / 2
        if (droppedCount == 0) {
            _uiState.update { it.copy(fatigueIntervened = true) }
            return
        }
        val toDrop = unwrittenNewWords.takeLast(droppedCount).map { it.first }.toSet()
        val newWordDetails = state.wordDetails.filterIndexed { i, _ -> i !in toDrop }
        // Maps surviving old positions to packed new ones, e.g. five words with index 3 dropped
        // give {0→0, 1→1, 2→2, 4→3}; dropped positions have no key, so the mapNotNull calls below
        // also discard their routed questions and interstitials.
        val oldToNew = state.wordDetails.indices.filter { it !in toDrop }.mapIndexed { newIdx, oldIdx -> oldIdx to newIdx }.toMap()
        val newRouted = state.routedQuestions.mapNotNull { (oldIdx, rq) ->
            oldToNew[oldIdx]?.let { it to rq }
        }.toMap()
        // remap interstitials (真题干扰) keys to new indices, drop dropped words'
        val remappedInterstitials = interstitials.mapNotNull { (oldIdx, card) ->
            oldToNew[oldIdx]?.let { it to card }
        }.toMap()
        // Clearing first keeps old keys from surviving next to the remapped ones.
        interstitials.clear()
        interstitials.putAll(remappedInterstitials)
        _uiState.update {
            it.copy(
                wordDetails = newWordDetails,
                routedQuestions = newRouted,
                fatigueIntervened = true,
            )
        }
        AppToast.show("今天状态似乎不太好。我们先把最重要的几个复习完，新词今天少一点。")
    }

    fun nextWord() {
        val state = _uiState.value
        val nextIndex = state.currentIndex + 1
        // Moving past the last word finishes the session without changing currentIndex.
        if (nextIndex >= state.wordDetails.size) {
            completeSession()
            return
        }
        val groupSize = state.groupSize
        // Classic mode pauses at every group boundary and shows the group complete dialog.
        if (currentMode == StudyMode.CLASSIC && !isEndlessMode() && nextIndex > 0 && nextIndex % groupSize == 0 &&
            nextIndex < state.wordDetails.size
        ) {
            val groupStart = nextIndex - groupSize
            // This branch keeps answerJudgeLoading as it was and skips maybeShowInterstitial and
            // option loading, which only the normal path below runs.
            _uiState.value = state.copy(
                currentIndex = nextIndex,
                isAnswered = false,
                options = emptyList(),
                optionStates = emptyMap(),
                optionReadings = emptyMap(),
                selectedOptionIndex = null,
                isCorrect = false,
                userInput = "",
                inputFeedback = "",
                questionStartedAt = System.currentTimeMillis(),
                listenPhase = ListenPhase.PREPARING,
                showGroupComplete = true,
                correctCount = state.correctCount,
                incorrectCount = state.incorrectCount,
                answerFeedback = null,
                pronunciationResult = null,
            )
            recomputeAnswerGate()
            saveSessionState()
            pushStudyNotification()
            val nextW = state.wordDetails[nextIndex]
            viewModelScope.launch {
                loadFavoriteState(nextW.word.id)
            }
            return
        }
        _uiState.value = state.copy(
            currentIndex = nextIndex,
            isAnswered = false,
            options = emptyList(),
            optionStates = emptyMap(),
            optionReadings = emptyMap(),
            selectedOptionIndex = null,
            isCorrect = false,
            userInput = "",
            inputFeedback = "",
            questionStartedAt = System.currentTimeMillis(),
            listenPhase = ListenPhase.PREPARING,
            answerFeedback = null,
            pronunciationResult = null,
            answerJudgeLoading = false,
        )
        saveSessionState()
        val nextWord = state.wordDetails[nextIndex]
        pushStudyNotification()
        recomputeAnswerGate()
        // Looked up by the new index, which is why interstitial keys must follow wordDetails
        // positions.
        maybeShowInterstitial(nextIndex)
        viewModelScope.launch {
            loadFavoriteState(nextWord.word.id)
        }
        // In TEST mode, indices listed in testSpellIndices are spelling questions, so no option
        // list is fetched for them.
        val nextIsTestSpelling = currentMode == StudyMode.TEST && state.testSpellIndices.contains(nextIndex)
        // && binds tighter than ||, so this reads as (TEST and not spelling) or FILL_BLANK.
        if (currentMode == StudyMode.TEST && !nextIsTestSpelling || currentMode == StudyMode.FILL_BLANK) {
            viewModelScope.launch {
                loadTestOptions(nextWord)
            }
        }
    }

    /** Dismisses the miss feedback dialog. */
    fun dismissMissFeedback() {
        _uiState.update { it.copy(missFeedback = null) }
    }

    /** Dismisses the group complete dialog. */
    fun dismissGroupComplete() {
        _uiState.value = _uiState.value.copy(showGroupComplete = false)
    }

    /** Ends the session right away. */
    fun endSessionEarly() {
        // The notification is cleared before the session is closed.
        clearStudyNotification()
        completeSessionNow()
    }
}
