/*
 * Loads one book's detail, its metadata plus its chapter list, into a read-only StateFlow. load
 * fetches only while the state is still Idle, so a retained ViewModel keeps its data across
 * configuration changes; reload always fetches, marking Loading before launching the request in
 * viewModelScope. progressOf reads a chapter's saved playback progress from the store, separate
 * from the detail state.
 */
package com.pelrefen.japanese.ui.listen

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.listen.ListenItemKey
import com.pelrefen.japanese.data.listen.ListenProgress
import com.pelrefen.japanese.data.listen.ListenProgressStore
import com.pelrefen.japanese.data.listen.ListenRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class BookDetailViewModel : ViewModel() {
    private val _ui = MutableStateFlow(BookDetailUiState())
    val ui: StateFlow<BookDetailUiState> = _ui.asStateFlow()

    /** 首次进入才请求；配置重建保留数据。 */
    fun load(bookId: Int) {
        if (_ui.value.state != BrowseState.Idle) return
        reload(bookId)
    }

    fun reload(bookId: Int) {
        _ui.value = _ui.value.copy(state = BrowseState.Loading)
        viewModelScope.launch {
            try {
                val detail = ListenRepository.readingBookDetail(bookId)
                // A null or empty chapter list gives Empty, yet the detail is still stored, so its
                // metadata stays available.
                _ui.value = BookDetailUiState(
                    state = if (detail.chapters.isNullOrEmpty()) BrowseState.Empty("这本书还没有章节") else BrowseState.Ready,
                    detail = detail,
                )
            } catch (e: Exception) {
                // The previous detail is kept and only the state is replaced.
                _ui.value = _ui.value.copy(
                    state = e.toBrowseState("这本书还没有章节")
                )
            }
        }
    }

    /** 该章上次听到哪。 */
    fun progressOf(chapterId: Int): ListenProgress? =
        ListenProgressStore.progress(AppContainer.instance.context, ListenItemKey.Chapter(chapterId).raw)
}
