/*
 * Keeps one study round's screen state in a StateFlow and decides, per question, whether the
 * answer is hidden, whether an intervention card pops up, and which counter a result adds to.
 * loadPriorProgress must run at the start of a round, because recomputeAnswerGate looks up each
 * word's stored progress in priorProgress. answeredIndices, hiddenAtDisplay and shownInterstitials
 * are keyed by question index and shared across these methods. Showing a card changes the state
 * that the gate reads, so maybeShowInterstitial recomputes the gate afterwards.
 */
package com.pelrefen.japanese.ui.study

import androidx.lifecycle.ViewModel
import com.pelrefen.japanese.data.db.entity.GuestWordProgress
import com.pelrefen.japanese.data.repository.WordRepository
import com.pelrefen.japanese.domain.model.StudyMode
import com.pelrefen.japanese.domain.model.TestQuestionMix
import com.pelrefen.japanese.domain.model.WordDetail
import com.pelrefen.japanese.service.RoutedQuestionKind
import com.pelrefen.japanese.service.SessionRecorder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * 学习流程.
 */
class StudyViewModel : ViewModel() {

    private val wordRepo = WordRepository.getInstance()

    private var currentMode: StudyMode = StudyMode.CLASSIC

    // 记录每道题作答前答案是否被隐藏
    private val hiddenAtDisplay = mutableMapOf<Int, Boolean>()

    private val _uiState = MutableStateFlow(StudyUiState())

    private val answeredIndices = mutableSetOf<Int>()

    /** 干预卡片（题号 → 卡片数据） */
    private val interstitials = mutableMapOf<Int, InterventionCardData>()

    /** 测试模式的题型组合，决定哪些题为拼写题 */
    private var testFormat: TestQuestionMix = TestQuestionMix()

    /**
     * Only TEST mode gets spelling indices; every other mode gets an empty set, so none of its
     * questions is a spelling question.
     */
    private fun testSpellIndicesFor(mode: StudyMode, queueSize: Int): Set<Int> {
        return if (mode == StudyMode.TEST) testFormat.spellingIndices(queueSize) else emptySet()
    }

    /** 已弹出过的题号（每张卡仅弹一次） */
    private val shownInterstitials = mutableSetOf<Int>()

    // 本轮单词 id → 加载时的 GuestWordProgress（null 表示无记录或加载失败）
    private val priorProgress = mutableMapOf<Long, GuestWordProgress?>()

    /** 干预卡片的弹出时刻 */
    private var interventionShownAt: Long = 0L

    private fun maybeShowInterstitial(index: Int) {
        val card = interstitials[index] ?: return
        // add returns false for an index already shown, so revisiting a question never brings its
        // card back; an index with no card returned above.
        if (shownInterstitials.add(index)) {
            // 记录弹出时刻
            interventionShownAt = System.currentTimeMillis()
            // The card must be in state before recomputeAnswerGate runs, because the gate reads
            // activeIntervention from the snapshot.
            _uiState.update { it.copy(activeIntervention = card) }
            recomputeAnswerGate()
        }
    }

    // ==================== 错词判定盘点 ====================

    private suspend fun loadPriorProgress(group: List<WordDetail>) {
        // 清空上一轮的记录
        priorProgress.clear()
        // Cleared together with priorProgress so hidden-at-display snapshots, keyed by question
        // index, do not carry over from the previous round.
        hiddenAtDisplay.clear()
        group.forEach { detail ->
            val apiId = detail.word.id
            // A failed lookup is stored as null, the same as having no record, so one failure does
            // not stop the rest of the group from loading.
            val prior = runCatching { wordRepo.getProgress(apiId) }.getOrNull()
            priorProgress[apiId] = prior
        }
    }

    // ==================== 答案栏隐藏（看答案模式） ====================

    /**
     * 重算当前题答案是否隐藏，并写入 [StudyUiState.isAnswerHidden]。
     * 未作答时写入 [hiddenAtDisplay] 快照。
     */
    private fun recomputeAnswerGate() {
        val snapshot = _uiState.value
        val word = snapshot.currentWord
        val idx = snapshot.currentIndex
        val alreadyAnswered = idx in answeredIndices
        // With no current word, nothing is hidden. A routed question whose kind is not FLIP counts
        // as suspected; having no routed question does not.
        val hidden = if (word == null) false else RecallFirstGate.shouldHideAnswer(
            enabled = RecallFirstGate.isEnabled(prefs),
            isStudyMode = currentMode == StudyMode.CLASSIC || currentMode == StudyMode.SIMPLE,
            // 非 FLIP 题型或疑似已会时视为可疑
            wordSuspected = (snapshot.currentRouted?.let { it.kind != RoutedQuestionKind.FLIP } ?: false)
                || snapshot.isSuspectedKnownCurrent,
            // 当前是否有干预卡片
            hasInterventionCard = snapshot.activeIntervention != null,
            alreadyAnswered = alreadyAnswered,
            progress = priorProgress[word.word.id],
        )
        // The snapshot is written only before the question is answered, so a recompute after
        // answering keeps what was hidden when it was shown.
        if (!alreadyAnswered) {
            hiddenAtDisplay[idx] = hidden
        }
        _uiState.update {
            it.copy(
                isAnswerHidden = hidden,
            )
        }
    }

    /**
     * 看答案：仅答案栏隐藏时揭示答案.
     */
    fun revealAnswer() {
        val snapshot = _uiState.value
        // If the answer is already visible, the method returns without updating state.
        if (!snapshot.isAnswerHidden) return
        _uiState.update { it.copy(isAnswerHidden = false) }
    }

    // ==================== 统计 ====================

    private fun tallySession(kind: SessionRecorder.DailyCountKind?) {
        _uiState.update { prev ->
            if (kind == SessionRecorder.DailyCountKind.LEARNED) {
                prev.copy(sessionLearned = prev.sessionLearned + 1)
            } else {
                prev.copy(sessionReviewed = prev.sessionReviewed + 1)
            }
        }
    }
}
