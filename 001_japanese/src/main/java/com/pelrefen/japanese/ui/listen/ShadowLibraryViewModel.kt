/*
 * Drives the shadowing library screen from one shared UI state. reload fetches categories and
 * books together, while selectCategory refetches only books. Both set Loading first, then write
 * Ready, Empty or an error state when the coroutine ends.
 */
package com.pelrefen.japanese.ui.listen

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrefen.japanese.data.listen.ListenRepository
import com.pelrefen.japanese.data.listen.ShadowBookDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** 跟读课程库：分类 + 跟读书。 */
class ShadowLibraryViewModel : ViewModel() {

    /**
     * Every update copies the current value, so untouched fields such as the selected category are
     * kept.
     */
    private val _ui = MutableStateFlow(ShadowLibraryUiState())
    val ui: StateFlow<ShadowLibraryUiState> = _ui.asStateFlow()

    /** 仅在尚未加载（Idle）时加载。 */
    fun loadIfNeeded() {
        // Any other state, even Empty or an error, means a load already started, so repeat calls
        // do nothing.
        if (_ui.value.state != BrowseState.Idle) return
        reload()
    }

    /** 分类 + 课程列表一起重拉；分类拉取失败时按空列表处理。 */
    fun reload() {
        _ui.value = _ui.value.copy(state = BrowseState.Loading)
        viewModelScope.launch {
            try {
                // A failed category fetch becomes an empty list, so books can still load.
                val categories = runCatching { ListenRepository.categories() }.getOrDefault(emptyList())
                // Reads the filter held at this moment, so a reload keeps the user's chosen
                // category.
                val books = booksForFilter(_ui.value.selectedCategoryId)
                _ui.value = _ui.value.copy(
                    state = if (books.isEmpty()) {
                        BrowseState.Empty("暂时没有跟读素材")
                    } else {
                        BrowseState.Ready
                    },
                    categories = categories,
                    books = books,
                )
            } catch (e: Exception) {
                _ui.value = _ui.value.copy(state = e.toBrowseState("暂时没有跟读素材"))
            }
        }
    }

    /** 筛选分类；同一分类重复点击不重复请求。 */
    fun selectCategory(id: Int?) {
        if (id == _ui.value.selectedCategoryId) return
        // The id is stored before fetching, so a later reload fetches the same filter.
        _ui.value = _ui.value.copy(state = BrowseState.Loading, selectedCategoryId = id)
        viewModelScope.launch {
            try {
                val books = booksForFilter(id)
                if (_ui.value.selectedCategoryId != id) return@launch
                _ui.value = _ui.value.copy(
                    state = if (books.isEmpty()) {
                        BrowseState.Empty("这个分类下暂时没有素材")
                    } else {
                        BrowseState.Ready
                    },
                    books = books,
                )
            } catch (e: Exception) {
                if (_ui.value.selectedCategoryId != id) return@launch
                _ui.value = _ui.value.copy(state = e.toBrowseState("这个分类下暂时没有素材"))
            }
        }
    }

    private suspend fun booksForFilter(categoryId: Int?): List<ShadowBookDto> {
        // A null id, meaning "all", fetches every book.
        return if (categoryId == null) ListenRepository.allBooks() else ListenRepository.booksInCategory(categoryId)
    }
}
