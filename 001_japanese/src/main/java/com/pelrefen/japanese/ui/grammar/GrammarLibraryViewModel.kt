/*
 * Holds a grammar library screen's state in one StateFlow. It loads the first page or search
 * results, appends later pages, and fetches lesson counts, an outline and a due-review badge. The
 * data source is either injected or resolved once and then cached. load and loadMore share a
 * request sequence number, so only the newest request may write its result. select changes the
 * level and then reloads both counts and the list, while setQuery waits for the debounce delay
 * before reloading.
 */
package com.pelrefen.japanese.ui.grammar

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.exam.DefaultExamLinker
import com.pelrefen.japanese.data.exam.ExamLinker
import com.pelrefen.japanese.data.exam.ExamLoadState
import com.pelrefen.japanese.data.exam.GrammarPoint
import com.pelrefen.japanese.data.exam.GrammarSource
import com.pelrefen.japanese.data.exam.GrammarSourceProvider
import com.pelrefen.japanese.data.exam.LocalGrammarSource
import com.pelrefen.japanese.data.exam.examLog
import com.pelrefen.japanese.data.exam.toExamState
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 语法库 VM。
 *
 *  - [load]：按当前 level 拉第一页列表；搜索模式走 [GrammarSource.search]。
 *  - [loadMore]：上拉下一页。
 *  - [select]：切等级胶囊，回到第一页重拉。
 *  - [setQuery] / [clearSearch]：更新搜索词（带防抖）/ 清空搜索后重拉。
 */
class GrammarLibraryViewModel(
    private val source: GrammarSource? = null,
    private val linker: ExamLinker = DefaultExamLinker,
    private val isLoggedIn: () -> Boolean = { AppContainer.instance.authService.isLoggedIn },
    private val searchDebounceMs: Long = 400,
) : ViewModel() {

    // 未注入数据源时，首次使用解析默认数据源并缓存
    private var resolved: GrammarSource? = null

    private val _ui = MutableStateFlow(GrammarLibraryUi())
    val ui: StateFlow<GrammarLibraryUi> = _ui.asStateFlow()

    private var page = 1
    private val perPage = 20
    // Bumped by every load and loadMore; a coroutine applies its result only if its captured
    // number is still current, so a slow earlier reply never overwrites newer data (load takes 3,
    // loadMore takes 4, so reply 3 is dropped).
    private var requestSeq = 0
    private var searchJob: Job? = null

    // The injected source wins, then the cached one; otherwise the default is resolved and stored
    // in resolved for later calls.
    private suspend fun activeSource(): GrammarSource =
        source ?: resolved ?: GrammarSourceProvider.default().also { resolved = it }

    fun load() {
        page = 1
        // The Loading state is shown only when nothing is listed, so a refresh keeps the old items
        // on screen until the reply arrives.
        if (_ui.value.items.isEmpty()) {
            _ui.update { it.copy(state = ExamLoadState.Loading) }
        }
        val seq = ++requestSeq
        // A snapshot taken before launching; the coroutine uses this query and level even if they
        // change while it runs.
        val ui = _ui.value
        viewModelScope.launch {
            try {
                val src = activeSource()
                val result: List<GrammarPoint>
                val more: Boolean
                if (ui.isSearchMode) {
                    // 搜索模式：按 query 搜索，再按当前等级过滤，不分页。
                    _ui.update { it.copy(isSearching = true) }
                    val s = ui.query.trim()
                    val all = src.search(s, 50)
                    // The level filter runs locally on at most 50 hits: 50 hits with 12 at the
                    // active level gives 12 items and no further pages.
                    result = if (ui.activeLevel == null) all else all.filter { it.getLevelText() == ui.activeLevel }
                    more = false
                } else {
                    val p = src.list(ui.activeLevel, page = 1, perPage = perPage)
                    result = p.items ?: emptyList()
                    more = p.hasMore
                }
                // A newer load or loadMore has started since, so this reply is stale.
                if (seq != requestSeq) return@launch
                _ui.update {
                    it.copy(
                        state = if (result.isEmpty()) ExamLoadState.Empty(if (ui.isSearchMode) "没有找到相关语法" else "暂无语法数据") else ExamLoadState.Ready,
                        items = result,
                        hasMore = more,
                        isSearching = false,
                        isLoadingMore = false,
                    )
                }
            } catch (e: Exception) {
                if (seq != requestSeq) return@launch
                examLog("Grammar", "语法库加载失败：${e.message}")
                // toExamState maps the exception to an error state, and the items already shown
                // are kept.
                _ui.update { it.copy(state = e.toExamState(), isSearching = false, isLoadingMore = false) }
            }
        }
    }

    fun loadMore() {
        val ui = _ui.value
        // Paging is refused when no page remains, a page is already loading, search mode is on or
        // the list is not Ready.
        if (!ui.hasMore || ui.isLoadingMore) return
        // 搜索模式不分页
        if (ui.isSearchMode) return
        if (!ui.state.isReady()) return
        _ui.update { it.copy(isLoadingMore = true) }
        val seq = ++requestSeq
        // next is computed now, but page advances only on success, so a failed fetch retries the
        // same page.
        val next = page + 1
        viewModelScope.launch {
            try {
                val p = activeSource().list(ui.activeLevel, page = next, perPage = perPage)
                if (seq != requestSeq) return@launch
                page = next
                _ui.update {
                    it.copy(
                        items = it.items + (p.items ?: emptyList()),
                        hasMore = p.hasMore,
                        isLoadingMore = false,
                    )
                }
            } catch (_: Exception) {
                if (seq != requestSeq) return@launch
                // Only the loading flag is cleared; hasMore stays true, so the next loadMore
                // retries.
                _ui.update { it.copy(isLoadingMore = false) }
            }
        }
    }

    /** 切等级 */
    fun select(level: String?) {
        // Picking the active level again does nothing, which avoids duplicate reloads.
        if (level == _ui.value.activeLevel) return
        _ui.update { it.copy(activeLevel = level) }
        // 按新等级重拉课程进度与大纲，再重拉列表
        refreshLessonCounts()
        load()
    }

    fun refreshLessonCounts() {
        viewModelScope.launch {
            refreshLessonCountsNow()
        }
    }

    /**
     * 拉课程化进度 + 大纲（仅本地数据源）；非本地数据源时清空进度与大纲。
     */
    internal suspend fun refreshLessonCountsNow() {
        val local = activeSource() as? LocalGrammarSource
        if (local == null) {
            _ui.update {
                it.copy(
                    lessonTotal = 0, lessonUnlearned = 0, outline = emptyList(),
                )
            }
            return
        }
        // The level is captured before the suspending calls; the update below discards the results
        // if the user switched level meanwhile.
        val level = _ui.value.activeLevel
        val (t, un) = local.lessonCounts(level)
        // 指定等级时有课程才显示大纲；全部等级时仅在每个语法点都有课程时显示。
        val outline = if (level != null) {
            if (t > 0) local.outline(level) else emptyList()
        } else {
            if (!local.everyPointHasLesson()) emptyList() else local.outline(null)
        }
        _ui.update {
            if (it.activeLevel != level) it
            else it.copy(lessonTotal = t, lessonUnlearned = un, outline = outline)
        }
    }

    fun setQuery(q: String) {
        _ui.update { it.copy(query = q) }
        // Each call cancels the pending wait, so typing three characters 100 ms apart with a 400
        // ms delay triggers one load, about 400 ms after the last character.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            delay(searchDebounceMs)
            load()
        }
    }

    fun clearSearch() {
        // Cancelling first stops a pending debounced load from running a second reload after this
        // one.
        searchJob?.cancel()
        _ui.update { it.copy(query = "") }
        load()
    }

    /**
     * 拉 SRS 待复习数角标。`srsEnabled` 为语法 SRS 开关：
     * 关闭时直接清 0、不发请求；开启后尽力拉 `srsOverview.due`，失败当 0。
     */
    fun loadDueCount(srsEnabled: Boolean) {
        if (!srsEnabled) {
            _ui.update { it.copy(dueCount = 0) }
            return
        }
        viewModelScope.launch {
            val src = activeSource()
            // 远程数据源仅在已登录且关联成功时才拉；本地数据源总是可拉。
            if (src !is LocalGrammarSource) {
                if (!isLoggedIn()) {
                    _ui.update { it.copy(dueCount = 0) }
                    return@launch
                }
                // A non-null result from ensure is treated as failure, so the badge shows 0.
                if (linker.ensure() != null) {
                    _ui.update { it.copy(dueCount = 0) }
                    return@launch
                }
            }
            // An exception or a null due count both become 0.
            val due = runCatching { src.srsOverview().due ?: 0 }.getOrDefault(0)
            _ui.update { it.copy(dueCount = due) }
        }
    }

    override fun onCleared() {
        // Stops a pending debounced load from starting as the ViewModel is torn down.
        searchJob?.cancel()
        super.onCleared()
    }
}
