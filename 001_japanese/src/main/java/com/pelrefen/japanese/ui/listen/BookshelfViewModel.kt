/*
 * Keeps the bookshelf screen's state in one StateFlow and fetches books from ListenRepository for
 * the current search text and level. Setting search text does not fetch by itself; reload or
 * selectLevel does. Each fetch takes a new sequence number, so only the newest request writes its
 * books or failure.
 */
package com.pelrefen.japanese.ui.listen

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrefen.japanese.data.listen.ListenRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class BookshelfViewModel : ViewModel() {
    companion object {
        val LEVELS = listOf("N5", "N4", "N3", "N2", "N1")
    }

    private val _ui = MutableStateFlow(BookshelfUiState())
    val ui: StateFlow<BookshelfUiState> = _ui.asStateFlow()

    // Results of older requests are dropped once a newer one has started.
    private var requestSeq = 0

    fun loadIfNeeded() {
        // Fetches only while the state is still Idle, its initial value.
        if (_ui.value.state != BrowseState.Idle) return
        reload()
    }

    fun setSearchText(value: String) {
        _ui.value = _ui.value.copy(searchText = value)
    }

    fun selectLevel(level: String?) {
        _ui.value = _ui.value.copy(selectedLevel = level)
        reload()
    }

    fun reload() {
        val seq = ++requestSeq
        _ui.value = _ui.value.copy(state = BrowseState.Loading)
        viewModelScope.launch {
            // The query inputs are read when the coroutine runs, not when reload was called.
            val snapshot = _ui.value
            try {
                val books = ListenRepository.readingBooks(
                    snapshot.searchText.takeIf { it.isNotEmpty() },
                    snapshot.selectedLevel,
                )
                // E.g. reload runs as seq 1, then selectLevel as seq 2; if seq 1 finishes last, it
                // returns here and seq 2's books stay.
                if (seq != requestSeq) return@launch
                _ui.value = _ui.value.copy(
                    books = books,
                    state = if (books.isEmpty()) {
                        BrowseState.Empty(emptyMessage())
                    } else {
                        BrowseState.Ready
                    },
                )
            } catch (e: Exception) {
                if (seq != requestSeq) return@launch
                _ui.value = _ui.value.copy(state = e.toBrowseState(emptyMessage()))
            }
        }
    }

    /**
     * A search outranks a level filter, which outranks an empty shelf, when choosing the message.
     */
    private fun emptyMessage(): String = when {
        _ui.value.searchText.isNotEmpty() -> "没有找到匹配的书"
        _ui.value.selectedLevel != null -> "这个等级下暂时没有书"
        else -> "书架还是空的"
    }
}
