/*
 * Runs a JLPT vocabulary mock exam as a single UI state held in a StateFlow that moves through
 * configuration, loading, answering and result phases. Level and question count are set first,
 * then startExam loads words from the word repository and builds four-option meaning questions.
 * After that the screen calls selectOption and advanceToNext in turns for each question. resetExam
 * returns to configuration and keeps the chosen level and count.
 */
package com.pelrefen.japanese.ui.study

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.Word

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * JLPT 模拟考试 ViewModel
 *
 * 核心功能：
 * 1. 选择 JLPT 级别和题目数量
 * 2. 从词库中随机抽取题目（每题 4 个中文释义选项，1 个正确）
 * 3. 记录答题用时与对错
 * 4. 词库不足时返回提示
 */
class JlptMockExamViewModel : ViewModel() {

    /**
     * Shared container that supplies the word repository used by startExam.
     */
    private val app = AppContainer.instance

    /**
     * Every change replaces the whole state value through copy, so collectors always see a
     * complete, consistent snapshot.
     */
    private val _uiState = MutableStateFlow(JlptMockExamUiState())
    val uiState: StateFlow<JlptMockExamUiState> = _uiState.asStateFlow()

    // ------------------------------------------------------------------
    // 配置阶段
    // ------------------------------------------------------------------

    /**
     * 切换 JLPT 级别选择。
     */
    fun selectLevel(level: String) {
        // Clearing errorMessage hides a failure message left over from an earlier start attempt
        // once the user changes the setting.
        _uiState.value = _uiState.value.copy(selectedLevel = level, errorMessage = null)
    }

    /**
     * 切换题目数量选择。
     */
    fun selectQuestionCount(count: Int) {
        _uiState.value = _uiState.value.copy(questionCount = count, errorMessage = null)
    }

    /**
     * 开始模拟考试：检查词汇量并抽取题目。
     */
    fun startExam() {
        val state = _uiState.value
        viewModelScope.launch {
            // The loading state is built from the snapshot taken before launch, and the failure
            // branch restores that same snapshot with the error added.
            _uiState.value = state.copy(phase = MockExamPhase.LOADING, errorMessage = null)

            val result = runCatching {
                // 检查该级别词汇量是否足够
                val totalWords = app.wordRepository.getWordCountByLevel(state.selectedLevel)

                // Fewer than MINIMUM_WORDS_REQUIRED words aborts the exam, and the exception text
                // becomes the error message shown on the config screen.
                if (totalWords < MINIMUM_WORDS_REQUIRED) {
                    throw IllegalStateException(
                        "请先学习更多 ${state.selectedLevel} 级别词汇（当前仅 $totalWords 个，最少需要 $MINIMUM_WORDS_REQUIRED 个）"
                    )
                }

                // 从词库随机抽取题目（优先用学习词库，为空时改用该级别全部词汇）
                val words = app.wordRepository
                    .getStudyWords(state.selectedLevel, limit = maxOf(state.questionCount * 3, 200))
                    .ifEmpty { app.wordRepository.getWordsByLevel(state.selectedLevel, limit = maxOf(state.questionCount * 3, 200)) }

                // One question needs one correct meaning plus three distractors, so at least four
                // words are required.
                if (words.size < 4) {
                    throw IllegalStateException("请先学习更多 ${state.selectedLevel} 级别词汇")
                }

                // 随机打乱并生成题目
                val shuffledWords = words.shuffled()
                // The word list is shuffled first, so both the chosen question words and the
                // distractor pool vary between runs.
                generateQuestions(shuffledWords, state.questionCount)
            }

            result.onSuccess { questions ->
                val now = System.currentTimeMillis()
                // A fresh state is built rather than a copy, so the counters and answer times from
                // any earlier exam start at their defaults.
                _uiState.value = JlptMockExamUiState(
                    phase = MockExamPhase.ANSWERING,
                    selectedLevel = state.selectedLevel,
                    questionCount = state.questionCount,
                    questions = questions,
                    examStartMs = now,
                    questionStartMs = now,
                )
            }.onFailure { error ->
                _uiState.value = state.copy(
                    phase = MockExamPhase.CONFIG,
                    errorMessage = error.localizedMessage ?: "生成题目失败，请重试"
                )
            }
        }
    }

    // ------------------------------------------------------------------
    // 答题阶段
    // ------------------------------------------------------------------

    /**
     * 用户选择选项。立即判定对错。
     */
    fun selectOption(index: Int) {
        val state = _uiState.value
        val question = state.currentQuestion ?: return
        // Without this guard a second tap would count the same question twice and add a second
        // time entry.
        if (state.showAnswer) return // 已作答，不重复

        // Measured from questionStartMs, which startExam and advanceToNext set, and appended to
        // questionTimesMs in answer order.
        val elapsed = (System.currentTimeMillis() - state.questionStartMs).toInt()
        val isCorrect = index == question.correctIndex
        // Copies the list so the earlier state's list is never mutated.
        val newQuestions = state.questions.toMutableList().also {
            it[state.currentIndex] = question.copy(userAnswer = index)
        }

        _uiState.value = state.copy(
            questions = newQuestions,
            selectedOptionIndex = index,
            showAnswer = true,
            correctCount = state.correctCount + if (isCorrect) 1 else 0,
            incorrectCount = state.incorrectCount + if (!isCorrect) 1 else 0,
            questionTimesMs = state.questionTimesMs + elapsed,
        )
    }

    /**
     * 进入下一题；已是最后一题时切换到结果页。
     */
    fun advanceToNext() {
        val state = _uiState.value
        // Answering the last question leads to RESULT. The total time uses integer division, so
        // 95,500 ms becomes 95 seconds.
        if (state.currentIndex >= state.questions.lastIndex) {
            // 已是最后一题，切换到结果
            _uiState.value = state.copy(
                phase = MockExamPhase.RESULT,
                totalElapsedSeconds = ((System.currentTimeMillis() - state.examStartMs) / 1000).toInt(),
            )
        } else {
            // Restarting questionStartMs here means the time of each question covers only that
            // question.
            _uiState.value = state.copy(
                currentIndex = state.currentIndex + 1,
                selectedOptionIndex = null,
                showAnswer = false,
                questionStartMs = System.currentTimeMillis(),
            )
        }
    }

    // ------------------------------------------------------------------
    // 重置
    // ------------------------------------------------------------------

    /**
     * 重置考试状态，回到配置页。
     */
    fun resetExam() {
        val state = _uiState.value
        // Only the level and count carry over, and all exam progress returns to defaults.
        _uiState.value = JlptMockExamUiState(
            selectedLevel = state.selectedLevel,
            questionCount = state.questionCount,
        )
    }

    // ------------------------------------------------------------------
    // 内部
    // ------------------------------------------------------------------

    private fun generateQuestions(
        allWords: List<Word>,
        requestedCount: Int,
    ): List<MockExamQuestion> {
        // 取 requestedCount 个单词作为题目
        val selected = allWords.take(requestedCount.coerceAtMost(allWords.size))
        // Words without enough distractors are dropped, so the list can be shorter than requested
        // or even empty.
        return selected.mapNotNull { word ->
            // 从候选单词中找干扰项（其他单词的释义）
            val distractorMeanings = allWords
                .filter { it.id != word.id && it.primaryMeaning != word.primaryMeaning }
                .shuffled()
                .distinctBy { it.primaryMeaning }
                .take(3)
                .map { it.primaryMeaning }

            // Distractors must come from other words whose primary meaning differs, so two options
            // never show the same text.
            if (distractorMeanings.size < 3) return@mapNotNull null // 干扰项不足，跳过

            val correctIdx = (0..3).random()
            val allOptions = distractorMeanings.toMutableList()
            // Inserting at correctIdx shifts later distractors right. With correctIdx 1, the
            // options are distractor 0, the correct meaning, then distractors 1 and 2.
            allOptions.add(correctIdx, word.primaryMeaning)

            MockExamQuestion(
                wordId = word.id,
                displayWord = word.kanji?.takeIf { it.isNotBlank() } ?: word.kana,
                kana = word.kana.takeIf { !word.kanji.isNullOrBlank() },
                correctMeaning = word.primaryMeaning,
                options = allOptions,
                correctIndex = correctIdx,
                chineseTrap = word.chineseTrap,
            )
        }
    }

    /**
     * availableQuestionCounts holds the choices offered for selectQuestionCount.
     */
    companion object {
        /** 进入模拟考试所需的最少词汇量 */
        const val MINIMUM_WORDS_REQUIRED = 10

        /** 可用的题目数量选项 */
        val availableQuestionCounts = listOf(10, 20, 30, 50)
    }
}

/**
 * 格式化模考用时（秒）。
 */
internal fun formatMockExamDuration(seconds: Int): String {
    // For example, 125 seconds gives min 2 and sec 5, which is formatted as "2分5秒", while 45
    // seconds has no minute part.
    val min = seconds / 60
    val sec = seconds % 60
    return if (min > 0) "${min}分${sec}秒" else "${sec}秒"
}
