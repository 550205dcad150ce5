/*
 * Holds the state for a word-library screen and refreshes it from the word repository in
 * coroutines tied to the ViewModel's lifetime. Every change writes a new copy of one
 * LibraryUiState into a StateFlow that the UI observes. loadData fills the whole state, including
 * per-level totals and mastered counts, while the tab, favorite and word-list actions reload only
 * the fields they touch. Search is debounced and paged, and searchJob cancels an older search
 * before a newer one starts. Unfavoriting updates the state first and writes to the repository
 * afterwards.
 */
package com.pelrefen.japanese.ui.library

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.domain.model.JLPTLevel
import com.pelrefen.japanese.platform.AppLog
import com.pelrefen.japanese.service.RetentionMetrics
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class LibraryViewModel : ViewModel() {
    private val app = AppContainer.instance
    private val wordRepo = app.wordRepository
    /**
     * The latest debounced search or page load; search cancels it so an older query cannot keep
     * running.
     */
    private var searchJob: Job? = null
    /**
     * Rows shown per search page; loadSearchPage asks for one extra row to tell whether another
     * page exists.
     */
    private val searchPageSize = 20

    private val _uiState = MutableStateFlow(LibraryUiState())
    val uiState: StateFlow<LibraryUiState> = _uiState.asStateFlow()

    init {
        loadData()
    }

    /**
     * Called from init, so the first state is built when the ViewModel is created; the repository
     * calls run one after another in a single coroutine.
     */
    fun loadData() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)
            // The level is read once when the coroutine runs; if selectLevel changes it during
            // this load, words and wordCount are left to selectLevel's own fetch.
            val level = _uiState.value.selectedLevel
            val words = wordRepo.getWordsByLevel(level.code)
            val totalWordCount = wordRepo.getWordCountByLevel(level.code)
            val favoriteIds = wordRepo.getFavoriteWordIds()
            val favoriteWords = wordRepo.getFavoriteWords()
            val mistakeWords = wordRepo.getMistakeWords()
            val mistakeCountMap = wordRepo.getMistakeCountMap()
            val wordLists = wordRepo.getAllWordLists()
            val wordListItemCounts = wordLists.associate { it.id to wordRepo.getWordListItemCount(it.id) }
            val packs = wordRepo.getAllPacks()

            // 每档词库总数 + 已掌握数
            val perLevelTotal = LinkedHashMap<JLPTLevel, Int>()
            val perLevelMastered = LinkedHashMap<JLPTLevel, Int>()
            val metricsStore = app.metricsStore
            val lastWrong = metricsStore.lastVerdictWrongContentIds()
            // Fills one entry per JLPTLevel in declaration order, which the LinkedHashMap keeps;
            // mastered counts come from RetentionMetrics.solidCount over each level's progress and
            // the ids whose last verdict was wrong.
            JLPTLevel.entries.forEach { lvl ->
                perLevelTotal[lvl] = wordRepo.getWordCountByLevel(lvl.code)
                perLevelMastered[lvl] = RetentionMetrics.solidCount(
                    wordRepo.getProgressByLevel(lvl.code),
                    lastWrong,
                )
            }

            val sameLevel = _uiState.value.selectedLevel == level
            _uiState.value = _uiState.value.copy(
                isLoading = false,
                words = if (sameLevel) words else _uiState.value.words,
                favoriteWordIds = favoriteIds,
                favoriteWords = favoriteWords,
                mistakeWords = mistakeWords,
                mistakeCountMap = mistakeCountMap,
                wordLists = wordLists,
                wordListCounts = wordListItemCounts,
                packs = packs,
                wordCount = if (sameLevel) totalWordCount else _uiState.value.wordCount,
                levelWordCounts = perLevelTotal,
                levelMasteredCounts = perLevelMastered,
            )
        }
    }

    fun selectTab(tab: Int) {
        _uiState.value = _uiState.value.copy(selectedTab = tab)
        // Tab 2 refreshes only favorites and tab 3 only mistakes; any other tab value runs the
        // full loadData.
        when (tab) {
            2 -> loadFavorites()
            3 -> loadMistakes()
            else -> loadData()
        }
    }

    fun selectLevel(level: JLPTLevel) {
        // The level is stored at once, before the fetch, so loadMoreWords reads the new level even
        // while this load is still running.
        _uiState.value = _uiState.value.copy(selectedLevel = level)
        viewModelScope.launch {
            val words = wordRepo.getWordsByLevel(level.code)
            val total = wordRepo.getWordCountByLevel(level.code)
            _uiState.value = _uiState.value.copy(words = words, wordCount = total)
        }
    }

    fun search(query: String) {
        searchJob?.cancel()
        // Old results are cleared straight away; the loading flag is set only for a non-blank
        // query, because a blank query starts no job.
        _uiState.value = _uiState.value.copy(
            searchQuery = query,
            searchResults = emptyList(),
            searchHasMore = false,
            searchLoading = query.isNotBlank(),
        )
        if (query.isBlank()) return

        searchJob = viewModelScope.launch {
            // A 300 ms debounce: each new keystroke cancels this job during the delay, so only the
            // last query reaches the repository.
            delay(300)
            loadSearchPage(query, offset = 0)
        }
    }

    fun loadMoreSearchResults() {
        val state = _uiState.value
        // Ignored while a load is running or when the last page was short, which stops the same
        // offset being requested twice.
        if (!state.searchHasMore || state.searchLoading) return
        _uiState.value = state.copy(searchLoading = true)
        searchJob = viewModelScope.launch {
            // The offset is the number of results already shown, e.g. 40 after two full pages.
            loadSearchPage(query = state.searchQuery, offset = state.searchResults.size)
        }
    }

    private suspend fun loadSearchPage(query: String, offset: Int) {
        try {
            // Asks for 21 rows: if 21 come back, 20 are shown and searchHasMore is true; with 20
            // or fewer, all are shown and it is false.
            val page = wordRepo.searchWords(query, limit = searchPageSize + 1, offset = offset)
            // The query changed while this page was loading, so the page is dropped rather than
            // mixed into the newer results.
            if (_uiState.value.searchQuery != query) return
            val base = if (offset == 0) emptyList() else _uiState.value.searchResults
            _uiState.value = _uiState.value.copy(
                searchLoading = false,
                searchResults = base + page.take(searchPageSize),
                searchHasMore = page.size > searchPageSize,
            )
        } catch (e: Exception) {
            // Catching Exception also catches cancellation, so this rethrows if the coroutine was
            // cancelled; any other failure only clears the loading flag and keeps the results
            // already shown.
            currentCoroutineContext().ensureActive()
            if (_uiState.value.searchQuery == query) {
                _uiState.value = _uiState.value.copy(searchLoading = false)
            }
        }
    }

    private fun loadFavorites() {
        viewModelScope.launch {
            val favorites = wordRepo.getFavoriteWords()
            val ids = wordRepo.getFavoriteWordIds()
            _uiState.value = _uiState.value.copy(
                favoriteWords = favorites,
                favoriteWordIds = ids,
            )
        }
    }

    private fun loadMistakes() {
        viewModelScope.launch {
            val mistakes = wordRepo.getMistakeWords()
            val mcMap = wordRepo.getMistakeCountMap()
            _uiState.value = _uiState.value.copy(
                mistakeWords = mistakes,
                mistakeCountMap = mcMap,
            )
        }
    }

    /**
     * Toggles without checking the current state, then reloads the favorites list and ids from the
     * repository.
     */
    fun removeFavorite(wordId: Long) {
        viewModelScope.launch {
            wordRepo.toggleFavorite(wordId)
            loadFavorites()
        }
    }

    /**
     * 乐观取消收藏：立刻从列表/ID 集合移除，再后台落库；仅当该词仍是收藏状态时才切换。
     */
    fun unfavorite(wordId: Long) {
        val cur = _uiState.value
        _uiState.value = cur.copy(
            favoriteWords = cur.favoriteWords.filterNot { it.id == wordId },
            favoriteWordIds = cur.favoriteWordIds.filterNot { it == wordId },
        )
        viewModelScope.launch {
            try {
                // Reads the stored flag first, so calling this again for a word that is already
                // unfavorited does not toggle it back on.
                val live = wordRepo.getProgress(wordId)
                if (live?.isFavorite == true) wordRepo.toggleFavorite(wordId)
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope is not reported as a failed unfavorite.
                throw e
            } catch (e: Exception) {
                // 不回滚，由 loadFavorites 从真实状态对齐。
                AppLog.e("Library", "取消收藏失败 word=$wordId", e)
                _uiState.value = _uiState.value.copy(errorMessage = "取消收藏没成功，稍后再试")
                loadFavorites()
            }
        }
    }

    /**
     * Refreshes only favoriteWordIds; favoriteWords keeps its old contents until the next
     * loadFavorites.
     */
    fun toggleFavorite(wordId: Long) {
        viewModelScope.launch {
            wordRepo.toggleFavorite(wordId)
            val ids = wordRepo.getFavoriteWordIds()
            _uiState.value = _uiState.value.copy(favoriteWordIds = ids)
        }
    }

    /**
     * After creating the list, it reloads every list and its item count and clears any earlier
     * error.
     */
    fun createWordList(name: String, icon: String?) {
        viewModelScope.launch {
            wordRepo.createWordList(name, icon)
            val lists = wordRepo.getAllWordLists()
            val counts = lists.associate { it.id to wordRepo.getWordListItemCount(it.id) }
            _uiState.value = _uiState.value.copy(
                wordLists = lists,
                wordListCounts = counts,
                errorMessage = null,
            )
        }
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(errorMessage = null)
    }

    /**
     * Appends up to 50 words of the currently selected level at the offset the caller gives,
     * keeping the words already loaded.
     */
    fun loadMoreWords(offset: Int) {
        viewModelScope.launch {
            val level = _uiState.value.selectedLevel
            val newWords = wordRepo.getWordsByLevel(level.code, limit = 50, offset = offset)
            _uiState.value = _uiState.value.copy(words = _uiState.value.words + newWords)
        }
    }
}
