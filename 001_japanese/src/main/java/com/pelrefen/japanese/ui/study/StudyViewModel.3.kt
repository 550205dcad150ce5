/*
 * Loads the word batch for one study session and resets the session's UI state around it.
 * loadWords clears pendingGrammarIds at once and then does the rest in a coroutine. The coroutine
 * picks word ids from a source chosen by mode and passes them through fillBatch unless ids were
 * preset. It then fetches details in that order, publishes them in a single state copy and records
 * served and still-new ids. Only after that does it prepare the engine and, for TEST or
 * FILL_BLANK, the first word's options.
 */
package com.pelrefen.japanese.ui.study

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.repository.WordRepository
import com.pelrefen.japanese.domain.model.StudyMode
import com.pelrefen.japanese.service.ListenQueue
import com.pelrefen.japanese.service.PracticeBackfill
import com.pelrefen.japanese.service.WorkoutQueue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class StudyViewModel(private val app: AppContainer) : ViewModel() {

    private val wordRepo: WordRepository = app.wordRepository

    /**
     * Every load replaces this through copy, so fields not listed there keep their earlier values.
     */
    private val _uiState = MutableStateFlow(StudyUiState())

    // 本局中尚未学过的新词 id
    private val plannedNewIds = mutableSetOf<Long>()

    // 本局已下发过的词 id
    private val servedWordIds = mutableSetOf<Long>()

    private var pendingGrammarIds: List<Long> = emptyList()

    /**
     * A non-null presetWordIds skips both the mode-based source and fillBatch, and it leaves
     * practiceShortageHint null.
     */
    private fun loadWords(level: String, mode: StudyMode, wordCount: Int, presetWordIds: List<Long>?) {
        // 每次开局重置待处理的语法 id
        pendingGrammarIds = emptyList()
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)
            // 预设词模式直接按给定 id 取词，其余模式按模式选词源
            val randomWords = if (presetWordIds != null) {
                // Only the first wordCount returned words are kept; for example, 30 preset ids
                // with wordCount 20 yield 20 words.
                wordRepo.getWordsByIds(presetWordIds).take(wordCount)
            } else when {
                // This mode always asks for 200 words whatever wordCount is, and the result still
                // goes through fillBatch.
                mode == StudyMode.CHINESE_TRAP -> wordRepo.getChineseTrapWords(level, 200)
                // practice 模式优先取已学过的词，不足 wordCount 时用其他随机词补齐
                mode in PRACTICE_MODES -> {
                    val due = wordRepo.getStudiedWordsRandom(level, wordCount)
                    // With wordCount 20 and 12 studied words, 8 more are requested excluding those
                    // 12 ids; with 20 or more studied words no second query runs.
                    val pool = if (due.size >= wordCount) emptyList()
                               else wordRepo.getRandomWordsExcluding(level, due.map { it.id }, wordCount - due.size)
                    (due + pool).shuffled()
                }
                // 听力模式从 ListenQueue 取词
                mode == StudyMode.LISTEN -> {
                    val ids = ListenQueue.wordIds(level, wordCount, app.database)
                    wordRepo.getWordsByIds(ids)
                }
                // 其余模式从 WorkoutQueue 取到期词和新词
                else -> {
                    val workoutIds = WorkoutQueue.dueAndFreshIds(level, wordCount, app.database)
                    wordRepo.getWordsByIds(workoutIds)
                }
            }
            val freshIds = randomWords.map { it.id }
            // 非预设词时由 fillBatch 补足本批
            val resolvedWords = if (presetWordIds != null) freshIds
                                else fillBatch(freshIds, level, wordCount, mode)
            // fillBatch 是否在队列之外补了词
            val backfilled = resolvedWords.size > freshIds.size
            val loaded = wordRepo.getWordDetails(resolvedWords)
            // 将详情按 resolvedWords 的顺序排列
            val byId = loaded.associateBy { it.word.id }
            // Ids with no loaded detail are dropped, so details can be shorter than resolvedWords
            // while still following its order.
            val details = resolvedWords.mapNotNull { byId[it] }
            loadPriorProgress(details)

            _uiState.value = _uiState.value.copy(
                currentWords = details,
                currentIndex = 0,
                completedCount = 0,
                correctCount = 0,
                rushonNotFound = 0,
                wrongCount = 0,
                isFlipped = false,
                showAnswer = false,
                isLoading = false,
                selectedAnswer = null,
                isAnswered = false,
                userInput = "",
                feedbackText = "",
                sessionStartTime = newSessionStart(),
                // 本局开始时刻
                sessionStartMillis = System.currentTimeMillis(),
                level = level,
                isFinished = false,
                testSpellIndices = testSpellIndicesFor(mode, details.size),
                // 补词模式下提示词量不足
                practiceShortageHint = if (presetWordIds == null && mode in BACKFILL_MODES)
                    PracticeBackfill.shortageHint(freshIds.size, details.size, wordCount) else null,
            )
            // Runs after the new words are published so the gate sees the new batch.
            recomputeAnswerGate()
            // 载入首词的收藏状态
            if (details.isNotEmpty()) loadFavoriteState(details.first().word.id)
            pushStudyNotification()
            // This set is never cleared here, so it keeps growing across every load in the view
            // model's life.
            servedWordIds.addAll(details.map { it.word.id })
            // 记录本局中状态仍为 "new" 的词
            plannedNewIds.clear()
            for (detail in details) {
                val progress = wordRepo.getProgress(detail.word.id)
                // A word with no progress record counts as new, the same as one whose status is
                // "new".
                val status = progress?.status ?: "new"
                if (status == "new") {
                    plannedNewIds.add(detail.word.id)
                }
            }
            // Runs only after plannedNewIds has been rebuilt for this batch.
            prepareEngineForQueue(details)
            // 测验模式：为第一个单词生成选择题选项
            if (mode == StudyMode.TEST && details.isNotEmpty()) {
                loadTestOptions(details.first())
            }
            // 填空模式：为第一个单词生成填空选项
            if (mode == StudyMode.FILL_BLANK && details.isNotEmpty()) {
                loadTestOptions(details.first())
            }
        }
    }

}
