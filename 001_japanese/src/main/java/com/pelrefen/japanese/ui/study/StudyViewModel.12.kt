/*
 * Keeps the study screen's state in one StateFlow and moves it through card flips, stepping back a
 * word, answer checks in test, spelling and fill-blank modes, favorites and listen-mode settings.
 * Each action reads the current snapshot, copies it with changes and writes it back. Repository
 * reads run in viewModelScope and write again over whatever state exists by then. Every answer
 * check goes through submitGraded with the kind of answer expected. currentMode decides whether
 * test options are rebuilt after navigation and names the mode in the notification.
 */
package com.pelrefen.japanese.ui.study

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.repository.WordRepository
import com.pelrefen.japanese.domain.model.ReviewQuestionType
import com.pelrefen.japanese.domain.model.SpellInputRule
import com.pelrefen.japanese.domain.model.StudyMode
import com.pelrefen.japanese.service.ExpectedAnswer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class StudyViewModel(private val app: AppContainer) : ViewModel() {

    /**
     * Single source of screen state; every change replaces the whole value with a copy, so fields
     * not named in a copy keep their old values.
     */
    private val _uiState = MutableStateFlow(StudyUiState())
    private val wordRepo = WordRepository(app.database)

    private var currentMode: StudyMode = StudyMode.FLASHCARD

    // ══════════════════════════════════════════
    // 基础导航
    // ══════════════════════════════════════════

    fun flipCard() {
        _uiState.value = _uiState.value.copy(isFlipped = !_uiState.value.isFlipped)
    }

    /** 关闭成就页 */
    fun dismissAchievementOverlay() {
        _uiState.value = _uiState.value.copy(achievementOverlay = null)
    }

    fun previousWord() {
        val s = _uiState.value
        // At index 0 or below nothing changes. From index 3 the user moves to 2.
        if (s.currentIndex <= 0) return
        val prevIndex = s.currentIndex - 1
        // Clears every per-word answer field so the earlier word starts unanswered and unflipped,
        // restarts its timer and sets the listen phase back to PREPARING.
        _uiState.value = s.copy(
            currentIndex = prevIndex,
            isFlipped = false,
            testOptions = emptyList(),
            testOptionWords = emptyMap(),
            feedbackGradeColors = emptyMap(),
            testSelectedOption = null,
            isAnswerRevealed = false,
            spellInput = "",
            fillBlankInput = "",
            wordStartTime = System.currentTimeMillis(),
            listenPhase = ListenPhase.PREPARING,
        )
        recomputeAnswerGate()
        saveSessionState()
        // Taken from the snapshot read before the update, so the coroutine loads data for the word
        // at prevIndex even if the state changes while it runs.
        val prevDetail = s.wordDetails[prevIndex]
        viewModelScope.launch {
            loadFavoriteState(prevDetail.word.id)
            // Regenerate test options in TEST/FILL_BLANK mode
            if (currentMode == StudyMode.TEST || currentMode == StudyMode.FILL_BLANK) {
                loadTestOptions(prevDetail)
            }
        }
    }

    /** 加载指定单词的收藏状态 */
    private suspend fun loadFavoriteState(wordId: Long) {
        val progress = wordRepo.getProgress(wordId)
        // A word with no progress record counts as not favorite.
        val isFavorite = progress?.isFavorite == true
        _uiState.value = _uiState.value.copy(isFavorite = isFavorite)
    }

    /** 推送当前学习进度到通知栏，失败时忽略 */
    private fun pushStudyNotification() {
        val s = _uiState.value
        // With no words loaded or a finished session, no notification is shown. Any exception
        // thrown while showing it is swallowed by runCatching, and the word text falls back from
        // kanji to kana to an empty string.
        if (s.wordDetails.isEmpty() || s.isSessionComplete) return
        val currentDetail = s.wordDetails.getOrNull(s.currentIndex)
        val w = currentDetail?.word
        runCatching {
            app.notificationService.showStudyProgress(
                modeName = currentMode.displayName,
                currentIndex = s.currentIndex,
                totalWords = s.wordDetails.size,
                word = w?.kanji ?: w?.kana ?: "",
                sessionStartTime = s.sessionStartTime)
        }
    }

    // ══════════════════════════════════════════
    // Test Mode
    // ══════════════════════════════════════════

    fun selectTestOption(option: String) {
        val s = _uiState.value
        // Clicks after the answer is revealed, or on text not among the current options, are
        // ignored.
        if (s.isAnswerRevealed || option !in s.testOptions) return
        val detail = s.currentWord ?: return
        // If no option word has the current word's id, the options were built for another word, so
        // the click is dropped.
        if (s.testOptionWords.values.none { it.id == detail.word.id }) return // stale option click
        _uiState.value = s.copy(testSelectedOption = option)
        submitGraded(
            answerText = option,
            expectedAnswer = if (s.isTestZhToJa) ExpectedAnswer.Kanji else ExpectedAnswer.Meaning,
            possibleAnswers = s.testOptions,
        ) { feedback ->
            // 按所选项与正确项修正判定结果
            val correct = if (s.isTestZhToJa) detail.word.kanji ?: detail.word.kana
                          else detail.word.primaryMeaning
            // An answer counts only if the grader accepts it and the chosen text equals the
            // expected one. Zh-to-ja compares kanji, or kana when kanji is null; otherwise it
            // compares primaryMeaning.
            feedback.copy(isCorrect = feedback.isCorrect && option == correct)
        }
    }

    /**
     * Uses the same rule as the grading check above to give the expected option text, or null when
     * there is no current word.
     */
    fun testCorrectOption(): String? {
        val s = _uiState.value
        val detail = s.currentWord ?: return null
        val w = detail.word ?: return null
        return if (s.isTestZhToJa) w.kanji ?: w.kana else w.primaryMeaning
    }

    // ══════════════════════════════════════════
    // Spell Input
    // ══════════════════════════════════════════

    fun updateSpellInput(input: String) {
        _uiState.value = _uiState.value.copy(spellInput = input)
    }

    fun checkSpelling() {
        val s = _uiState.value
        // Input that is empty or only whitespace is not graded.
        if (s.currentWord == null || s.spellInput.isBlank()) return
        submitGraded(s.spellInput, ExpectedAnswer.Kana)
    }

    /** 测试拼写（SpellInput） */
    fun checkTestSpelling(allowEmpty: Boolean = false) {
        val s = _uiState.value
        if (s.currentWord == null || !s.isTestSpelling) return
        // With allowEmpty true, blank input still goes to grading.
        if (!allowEmpty && s.spellInput.isBlank()) return

        // 禁止汉字：输入包含汉字时提示，不提交、不清空
        if (SpellInputRule.containsKanji(s.spellInput)) {
            _uiState.update { it.copy(spellInputHasKanji = true) }
            return
        }
        _uiState.update { it.copy(spellInputHasKanji = false) }

        // Unlike checkSpelling, this passes questionType SPELL.
        submitGraded(s.spellInput, ExpectedAnswer.Kana, questionType = ReviewQuestionType.SPELL)
    }

    // ══════════════════════════════════════════
    // Fill Blank
    // ══════════════════════════════════════════

    fun updateFillBlankInput(input: String) {
        _uiState.value = _uiState.value.copy(fillBlankInput = input)
    }

    fun checkFillBlank(input: String = _uiState.value.fillBlankInput) {
        val s = _uiState.value
        if (s.currentWord == null || input.isBlank()) return
        _uiState.value = s.copy(fillBlankInput = input)
        submitGraded(input, ExpectedAnswer.Kanji)
    }

    // ══════════════════════════════════════════
    // Favorites
    // ══════════════════════════════════════════

    fun toggleFavorite() {
        val s = _uiState.value
        val detail = s.currentWord ?: return
        viewModelScope.launch {
            wordRepo.toggleFavorite(detail.word.id)
            // Flip the local favourite flag
            _uiState.value = _uiState.value.copy(
                isFavorite = !_uiState.value.isFavorite
            )
        }
    }

    // ══════════════════════════════════════════
    // Listen Mode Controls
    // ══════════════════════════════════════════

    fun setListenInterval(seconds: Int) {
        // Stores the seconds exactly as given, without any range check.
        _uiState.value = _uiState.value.copy(listenIntervalSeconds = seconds)
    }

    fun setListenPhase(phase: ListenPhase) {
        _uiState.value = _uiState.value.copy(listenPhase = phase)
    }

    /** 听力模式是否处于自动循环播放状态 */
    fun setAutoPlaying(auto: Boolean) {
        _uiState.value = _uiState.value.copy(isAutoPlaying = auto)
    }

}
