/*
 * Drives the mini study window's card flow on the main app's data: the queue is today's due
 * reviews for the target level, topped up with new words, and each rating goes through the same
 * scheduler write (WordRepository.updateProgress) and daily tally (SessionRecorder) as the study
 * screen. Audio plays through AudioService and the favourite flag through WordRepository, so
 * progress made in the mini window is the same progress the main window shows.
 */
package com.pelrefen.japanese.desktop.mini

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.domain.model.ReviewContext
import com.pelrefen.japanese.domain.model.ReviewRating
import com.pelrefen.japanese.platform.AppLog
import com.pelrefen.japanese.platform.AppToast
import com.pelrefen.japanese.platform.PlatformContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** 摸鱼小窗的学习流：取词、翻面、评分、切词、发音、收藏。 */
class MiniStudyController(
    private val container: AppContainer,
    private val context: PlatformContext,
) {
    private val _state = MutableStateFlow(MiniStudyState())
    val state: StateFlow<MiniStudyState> = _state.asStateFlow()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var loadJob: Job? = null

    private val level: String
        get() = context.prefs("settings").getString("jlpt_target", "N5") ?: "N5"

    /** 队列为空（或已学完）且没有在加载时才去取词。 */
    fun loadIfEmpty() {
        if (loadJob?.isActive == true) return
        if (_state.value.current != null) return
        load()
    }

    private fun load() {
        _state.update { it.copy(isLoading = true, message = null) }
        loadJob = scope.launch {
            runCatching {
                val repo = container.wordRepository
                val lvl = level
                // Due reviews first; new words fill the queue up to QUEUE_SIZE.
                val due = repo.getReviewWordIds(QUEUE_SIZE, lvl)
                val fresh = if (due.size < QUEUE_SIZE) {
                    repo.getNewWordIds(lvl, QUEUE_SIZE - due.size)
                } else emptyList()
                val details = repo.getWordDetails(due + fresh)
                val reviewLeft = repo.getReviewCount(lvl)
                _state.update {
                    it.copy(
                        isLoading = false,
                        queue = details,
                        index = 0,
                        isRevealed = false,
                        reviewLeft = reviewLeft,
                        message = if (details.isEmpty()) "今天的词都学完了" else null,
                    )
                }
            }.onFailure { e ->
                AppLog.e(TAG, "小窗取词失败", e)
                _state.update { it.copy(isLoading = false, message = "取词失败，稍后再试") }
            }
        }
    }

    fun toggleReveal() = _state.update { it.copy(isRevealed = !it.isRevealed) }

    fun reveal() = _state.update { it.copy(isRevealed = true) }

    /** 评分后写进度（与主窗口同一套调度），再换下一个词。 */
    fun rate(rating: ReviewRating) {
        val word = _state.value.current?.word ?: return
        _state.update {
            it.copy(
                index = it.index + 1,
                isRevealed = false,
                doneThisSession = it.doneThisSession + 1,
            )
        }
        scope.launch {
            runCatching {
                val repo = container.wordRepository
                val prior = runCatching { repo.getProgress(word.id) }.getOrNull()
                repo.updateProgress(word.id, rating, ReviewContext())
                container.sessionRecorder.recordAnswer(word.id, prior)
                container.sessionRecorder.recordRep(word.id)
            }.onFailure { AppLog.e(TAG, "小窗评分写入失败", it) }
            // Past the end of the queue, the next batch is fetched once this rating is written,
            // so the word just rated is not fetched again as still due.
            loadIfEmpty()
        }
    }

    /** 不评分，直接看下一个词。 */
    fun skip() {
        val s = _state.value
        if (s.queue.isEmpty()) return
        // Skipping wraps around, so a skipped word comes back at the end of the queue.
        _state.update { it.copy(index = (it.index + 1) % it.queue.size, isRevealed = false) }
    }

    fun previous() {
        if (_state.value.index <= 0) return
        _state.update { it.copy(index = it.index - 1, isRevealed = false) }
    }

    fun playAudio() {
        val word = _state.value.current?.word ?: return
        scope.launch {
            runCatching { container.audioService.playWord(word) }
                .onFailure { AppLog.w(TAG, "小窗发音失败：${it.message}") }
        }
    }

    fun toggleFavorite() {
        val word = _state.value.current?.word ?: return
        scope.launch {
            runCatching {
                container.wordRepository.toggleFavorite(word.id)
                val favorite = container.wordRepository.getProgress(word.id)?.isFavorite == true
                AppToast.show(if (favorite) "已收藏 ${word.kanji ?: word.kana}" else "已取消收藏")
            }.onFailure { AppLog.w(TAG, "小窗收藏失败：${it.message}") }
        }
    }

    private companion object {
        const val TAG = "MiniStudy"
        const val QUEUE_SIZE = 20
    }
}
