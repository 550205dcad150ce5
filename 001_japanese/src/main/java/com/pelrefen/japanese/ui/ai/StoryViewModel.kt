/*
 * Drives the daily short-story screen through one StoryUi StateFlow. load must run first: it
 * checks the daily task gate, and only when that passes does it fetch today's reviewed words,
 * reuse a story cached for the same date and load today's learned and reviewed counts. generate
 * sends those words and the target JLPT level to the story source, then saves the result in the
 * cache keyed by today's date. All data access goes through constructor lambdas, so the app
 * defaults can be replaced.
 */
package com.pelrefen.japanese.ui.ai

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.data.exam.DefaultExamLinker
import com.pelrefen.japanese.data.exam.ExamLinker
import com.pelrefen.japanese.data.exam.ExamLoadState
import com.pelrefen.japanese.data.exam.StoryRepository
import com.pelrefen.japanese.data.exam.StorySource
import com.pelrefen.japanese.data.exam.StoryWord
import com.pelrefen.japanese.data.listen.ShadowApiException
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 每日小故事状态机：先 ensure(exam) 门控今日任务，过了再拉今日已学词 →
 * 复用当天缓存或提示生成 → 翻译切换。
 * 缓存：SharedPreferences `daily_story_cache` = { dateKey, words, result }。
 */
class StoryViewModel(
    private val source: StorySource = StoryRepository,
    private val linker: ExamLinker = DefaultExamLinker,
    private val todayWords: suspend () -> List<Word> =
        { AppContainer.instance.wordRepository.getWordsReviewedOnDate(LocalDate.now()) },
    private val level: () -> String = {
        AppContainer.instance.context
            .prefs("settings").getString("jlpt_target", "N5")
            ?: "N5"
    },
    private val cacheRead: () -> String? = {
        AppContainer.instance.context.prefs("settings").getString(CACHE_KEY, null)
    },
    private val cacheWrite: (String) -> Unit = { json ->
        AppContainer.instance.context.prefs("settings").edit().putString(CACHE_KEY, json).apply()
    },
    private val todayCounts: suspend () -> Pair<Int, Int> = {
        val dao = AppContainer.instance.database.statsDao()
        val s = dao.getDailyStats(LocalDate.now().toString())
        (s?.wordsLearned ?: 0) to (s?.wordsReviewed ?: 0)
    },
) : ViewModel() {

    // Single screen state; every method changes it through update, so each copy is applied
    // atomically.
    private val _ui = MutableStateFlow(StoryUi())
    val ui: StateFlow<StoryUi> = _ui.asStateFlow()
    private val gson = Gson()

    fun load() {
        viewModelScope.launch {
            // 1) 每日任务门控
            val exam = linker.ensure()
            // A non-null gate state means today's task is unfinished, so only that state is shown
            // and no words, cache or counts are loaded.
            if (exam != null) { _ui.update { it.copy(gate = exam) }; return@launch }

            // 2) 今日已学词（最多 12 个拼进故事）
            val words = runCatching { todayWords() }.getOrElse { emptyList() }.take(MAX_WORDS)
            // 3) 复用当天缓存
            val cached = runCatching { cacheRead()?.let { gson.fromJson(it, StoryDayCache::class.java) } }
                .getOrNull()?.takeIf { it.dateKey == todayKey }
            // A cache from another day or unreadable JSON gives a null result, so the user is
            // offered generation instead of a stale story.
            _ui.update { it.copy(gate = ExamLoadState.Ready, words = words, result = cached?.result) }

            // Counts that fail to load fall back to zero and never block the story.
            val (l, r) = runCatching { todayCounts() }.getOrElse { 0 to 0 }
            _ui.update { it.copy(learnedToday = l, reviewedToday = r) }
        }
    }

    fun toggleTranslation() = _ui.update { it.copy(showTranslation = !it.showTranslation) }

    fun generate() {
        val s = _ui.value
        // Ignores repeat taps while a request is in flight.
        if (s.generating) return
        // With only 2 words it shows a toast and never calls the source.
        if (s.words.size < MIN_WORDS) { _ui.update { it.copy(toast = "今天至少学 $MIN_WORDS 个词才能串成一篇") }; return }
        _ui.update { it.copy(generating = true) }
        // Words without kanji use their kana as the surface form; the words come from the snapshot
        // taken above, so later state changes don't alter this request.
        val storyWords = s.words.map { StoryWord(it.kanji ?: it.kana, it.kana, it.primaryMeaning) }
        val lvl = level()
        viewModelScope.launch {
            try {
                val r = source.generate(storyWords, lvl)
                _ui.update { it.copy(result = r, generating = false, showTranslation = false) }
                // A failed cache write is ignored: the story still shows, but the next load won't
                // reuse it.
                runCatching { cacheWrite(gson.toJson(StoryDayCache(todayKey, storyWords, r))) }
            } catch (e: ShadowApiException.QuotaExhausted) {
                // 日次用量打满（ask_daily_cap）→ 走温和的配额态而非普通错误
                if (e.reason == "ask_daily_cap") {
                    // An empty server message falls back to the default text; any other quota
                    // reason is shown as an ordinary error.
                    _ui.update { it.copy(generating = false, quotaBlocked = true,
                        quotaHint = e.message?.takeIf(String::isNotEmpty) ?: "今天的 AI 次数用完了") }
                } else _ui.update { it.copy(generating = false, errorMessage = e.message) }
            } catch (e: Exception) { _ui.update { it.copy(generating = false, errorMessage = e.message ?: "网络错误") } }
        }
    }

    // Toast and error are one-shot; the UI clears them after showing so they don't reappear on
    // recomposition.
    fun consumeToast() { _ui.update { it.copy(toast = null) } }
    fun consumeError() { _ui.update { it.copy(errorMessage = null) } }

    // ISO yyyy-MM-dd date in the device's zone; a cached story is reused only while this still
    // matches.
    val todayKey: String get() = LocalDate.now().toString()

    companion object {
        const val MAX_WORDS = 12
        const val MIN_WORDS = 3
        const val CACHE_KEY = "daily_story_cache"
    }
}
