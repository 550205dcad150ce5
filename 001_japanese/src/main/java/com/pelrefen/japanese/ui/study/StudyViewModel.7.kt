/*
 * Runs one study session: the word list, counters and the current card live in a single
 * `MutableStateFlow` that the UI reads. `loadWordIds` fetches words in one batch, keeps the
 * caller's order and resets every counter for a new session. `finishIntervention` first removes
 * the confusion card from state at once. It then persists the result and closes the card in a
 * coroutine, where failures are only logged. Answers are turned into review ratings before they
 * are recorded.
 */
package com.pelrefen.japanese.ui.study

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrefen.japanese.data.repository.WordRepository
import com.pelrefen.japanese.domain.model.ReviewContext
import com.pelrefen.japanese.domain.model.ReviewQuestionType
import com.pelrefen.japanese.domain.model.ReviewRating
import com.pelrefen.japanese.platform.AppLog
import com.pelrefen.japanese.service.ErrorInterventionStore
import com.pelrefen.japanese.service.SessionRecorder
import com.pelrefen.japanese.service.StudyActivityClock
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class StudyViewModel(
    internal val wordRepo: WordRepository,
    private val sessionRecorder: SessionRecorder,
) : ViewModel() {
    private val activityClock = StudyActivityClock()
    internal val _uiState = MutableStateFlow(StudyUiState())
    private var currentLevel: String = "N5"
    internal var sessionId: String = UUID.randomUUID().toString()
    private var pendingGrammarIds: List<Long> = emptyList()
    /**
     * Zero means no display time was recorded for the card, so no latency is reported.
     */
    private var interventionShownAt: Long = 0L

    fun finishIntervention(correctCount: Int, answers: List<String>) {
        // 取出当前辨析卡；没有卡时直接返回
        val intervention = _uiState.value.activeIntervention ?: return

        // 全部答对才算 allCorrect
        val outcome = InterventionPersistence.Outcome.fromCard(
            correctCount == answers.size,
            answers,
        )

        // A latency is measured only when a display time was recorded; otherwise it stays null in
        // the context.
        val latencyMs = if (interventionShownAt > 0L) activityClock.responseMilliseconds(interventionShownAt) else null
        // 清空辨析卡并重置当前题的显示时间
        _uiState.update {
            // State is cleared before any persistence work, so the card leaves the screen even if
            // saving later fails.
            it.copy(
                currentWordShownAt = System.currentTimeMillis(),
                activeIntervention = null,
            )
        }
        // Runs after the card is removed, so it sees state without the intervention.
        recomputeAnswerGate()
        // The coroutine uses the `intervention` captured before the state was cleared. For
        // example, 2 of 3 correct gives userChoice "2/3", allCorrect false, and the card's
        // errorType is recorded.
        viewModelScope.launch {
            // 落库 + 会话 tally
            val context = ReviewContext(
                questionType = ReviewQuestionType.INTERVENTION,
                sessionId = sessionId,
                responseTimeMs = latencyMs,
                userChoice = "$correctCount/${answers.size}",
                wordLabel = intervention.target.word.kanji ?: intervention.target.word.kana,
                verdict = outcome.verdict,
                promptVersion = ErrorInterventionStore.promptRef(intervention.intervention.uuid),
                errorType = if (outcome.answered && !outcome.allCorrect) intervention.errorType else null,
                distractorWordId = intervention.intervention.confusableWordId,
            )
            // 落库失败只记日志，不崩屏
            try {
                // The session tally is updated only when `persist` returns a non-null result.
                InterventionPersistence.persist(intervention.target.word.id, outcome, context, wordRepo, sessionRecorder)
                    ?.let { tallySession(it) }
            } catch (t: Throwable) {
                AppLog.e("StudyViewModel", "辨析卡落库失败 word=${intervention.target.word.id}", t)
            }
            // 结案：作答过则 resolve，否则仅记为已读
            try {
                // This sits in its own try block, so a failed save does not stop the card from
                // being closed.
                if (outcome.answered) {
                    getInterventionStore().resolve(intervention.intervention.uuid, outcome.allCorrect)
                } else {
                    getInterventionStore().acknowledgeReading(intervention.intervention.uuid)
                }
            } catch (t: Throwable) {
                AppLog.e("StudyViewModel", "辨析卡结案失败 uuid=${intervention.intervention.uuid}", t)
            }
        }
    }

    /**
     * 直接加载指定 wordIds 列表，按传入顺序排列，查不到的词跳过。
     */
    private fun loadWordIds(wordIds: List<Long>) {
        viewModelScope.launch {
            // `isLoading` is published first so the UI can show progress while the batch query
            // runs.
            _uiState.value = _uiState.value.copy(isLoading = true)

            val allDetails = wordRepo.getWordDetails(wordIds)
            val detailsById = allDetails.associateBy { it.word.id }
            // Reorders by the requested ids and drops missing ones: ids [7,3,9] with 3 unknown
            // gives [7,9]; a repeated id yields the word twice.
            val wordDetails = wordIds.mapNotNull { detailsById[it] }

            // Receives the already ordered list before the new session state is published.
            loadPriorProgress(wordDetails)

            // 新会话：重置计数与本题状态
            _uiState.value = _uiState.value.copy(
                wordDetails = wordDetails,
                currentIndex = 0,
                correctCount = 0,
                wrongCount = 0,
                skippedCount = 0,
                comboCount = 0,
                showExample = false,
                showTesting = false,
                isLoading = false,
                nextInterval = null,
                hintUsed = false,
                memoryInterval = "",
                nextIntervalHours = "",
                sessionStartTime = newSessionStart(),
                currentWordShownAt = System.currentTimeMillis(),
                currentLevel = currentLevel,
                isCompleted = false,
                pendingGrammarIds = pendingGrammarIds,
                sessionSummary = null,
            )
            recomputeAnswerGate()

            // Favorite state is loaded only for the first word; an empty list skips this.
            wordDetails.firstOrNull()?.word?.id?.let { loadFavoriteState(it) }
        }
    }

    // 按对错映射为评分
    fun recordAnswer(correct: Boolean) {
        // Only two ratings are produced here: correct maps to FAMILIAR and wrong to AGAIN.
        recordRating(if (correct) ReviewRating.FAMILIAR else ReviewRating.AGAIN)
    }
}
