/*
 * Runs a placement quiz and turns its result into a starting level. load builds up to two
 * meaning-choice questions per JLPT level in sortOrder. select grades one answer, tallies it per
 * level and logs it in the background, and next either advances or calls finish after the last
 * question. finish derives the level with estimate, marks new words of every lower level as
 * suspected known, saves completion to the "settings" prefs and publishes the result. All progress
 * lives in the single _uiState flow.
 */
package com.pelrefen.japanese.ui.study

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.domain.model.JLPTLevel
import com.pelrefen.japanese.domain.model.ReviewContext
import com.pelrefen.japanese.domain.model.ReviewQuestionType
import com.pelrefen.japanese.domain.model.ReviewRating
import com.pelrefen.japanese.domain.model.ReviewVerdict
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 起点测试：梯度抽样法。
 * 每级 2 题（词→中文单选），>=1 对即视该级通过；按 N5 起逐级通过，停在最高已通过级。
 * 其下级词标 SUSPECTED_KNOWN，探测级及以上正常学。
 */
class PlacementTestViewModel : ViewModel() {
    private val app = AppContainer.instance
    private val repo = app.wordRepository
    private val prefs = app.prefs("settings")

    private val _uiState = MutableStateFlow(PlacementUiState())
    val uiState: StateFlow<PlacementUiState> = _uiState.asStateFlow()

    companion object {
        const val ROUTE = "placement_test"
        const val QUESTIONS_PER_LEVEL = 2
        const val PASS_PER_LEVEL = 1 // >= 1 题对即视为通过该级
        const val KEY_PLACEMENT_DONE = "placement_done"
        const val KEY_PLACEMENT_LEVEL = "placement_level"
        const val MARK_LIMIT_PER_LEVEL = 800
    }

    /**
     * Reset whenever a question is shown, so the latency in select covers only the current
     * question.
     */
    private var questionStartMs = System.currentTimeMillis()

    init {
        viewModelScope.launch { load() }
    }

    private suspend fun load() {
        val questions = mutableListOf<PlacementQuestion>()
        for (level in JLPTLevel.entries.sortedBy { it.sortOrder }) {
            // Picks from 120 words of the level and drops blank meanings, so a level can
            // contribute fewer than two questions.
            val words = repo.getWordsByLevel(level.code, 120)
                .shuffled().filter { it.primaryMeaning.isNotBlank() }.take(QUESTIONS_PER_LEVEL)
            for (w in words) {
                // Distractors exclude any meaning equal to the answer, so exactly one option is
                // correct, giving at most four options.
                val options = repo.getRandomWords(level.code, w.id, 6)
                    .map { it.primaryMeaning }.filter { it != w.primaryMeaning }.distinct().take(3)
                questions += PlacementQuestion(w, level, (options + w.primaryMeaning).shuffled())
            }
        }
        _uiState.update { it.copy(isLoading = false, questions = questions) }
        questionStartMs = System.currentTimeMillis()
    }

    fun select(option: String) {
        val state = _uiState.value
        val q = state.current ?: return
        // Ignores further taps once the answer is revealed, so a question counts only once toward
        // its level's tally.
        if (state.revealed) return
        val correct = option == q.word.primaryMeaning
        val latency = (System.currentTimeMillis() - questionStartMs).toInt()
        _uiState.update {
            it.copy(
                selected = option, revealed = true,
                correctByLevel = it.correctByLevel + (q.level to ((it.correctByLevel[q.level] ?: 0) + if (correct) 1 else 0))
            )
        }
        // The log runs separately from the UI update, and runCatching means a failed write never
        // affects the quiz.
        viewModelScope.launch {
            // 判级只记复习日志，失败时忽略
            runCatching {
                repo.recordReviewLogOnly(
                    q.word.id,
                    ReviewContext(
                        questionType = ReviewQuestionType.PLACEMENT,
                        sessionId = sessionId,
                        latencyMs = latency,
                        userAnswer = option,
                        correctAnswer = q.word.primaryMeaning,
                        verdict = if (correct) ReviewVerdict.CORRECT else ReviewVerdict.WRONG,
                        promptRef = "placement:${q.level.code}"
                    ),
                    if (correct) ReviewRating.FAMILIAR else ReviewRating.AGAIN
                )
            }
        }
    }

    private val sessionId = java.util.UUID.randomUUID().toString()

    fun next() {
        val state = _uiState.value
        // Also covers an empty question list, since 0 + 1 >= 0 goes straight to finish.
        if (state.index + 1 >= state.questions.size) finish()
        else {
            _uiState.update { it.copy(index = it.index + 1, selected = null, revealed = false) }
            questionStartMs = System.currentTimeMillis()
        }
    }

    /** 按 N5 起逐级通过，停在最高已通过级；全级未过则为 N5。 */
    fun estimate(correctByLevel: Map<JLPTLevel, Int>): JLPTLevel {
        var estimated = JLPTLevel.N5
        for (level in JLPTLevel.entries.sortedBy { it.sortOrder }) {
            // Stops at the first failed level. For example, scores of 1, 0, 2 in sortOrder give
            // the first level, whatever later levels scored.
            if ((correctByLevel[level] ?: 0) >= PASS_PER_LEVEL) estimated = level else break
        }
        return estimated
    }

    private fun finish() {
        val state = _uiState.value
        val level = estimate(state.correctByLevel)
        viewModelScope.launch {
            // 标记 < 探测级 的词为 SUSPECTED_KNOWN（N5 不标）
            val below = JLPTLevel.entries.filter { it.sortOrder < level.sortOrder }
            var marked = 0
            for (l in below) {
                // Takes at most 800 new word ids per level, so markedCount is capped at 800 times
                // the number of lower levels.
                val ids = repo.getNewWordIds(l.code, MARK_LIMIT_PER_LEVEL)
                repo.markSuspectedKnown(ids)
                marked += ids.size
            }
            prefs.edit().putBoolean(KEY_PLACEMENT_DONE, true)
                .putString(KEY_PLACEMENT_LEVEL, level.code).apply()
            // done is set only after marking and prefs are written, so observers see the final
            // markedCount.
            _uiState.update { it.copy(finished = true, estimatedLevel = level, markedCount = marked) }
        }
    }
}
