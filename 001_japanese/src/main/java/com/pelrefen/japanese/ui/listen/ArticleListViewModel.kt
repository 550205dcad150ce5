/*
 * Loads the article list of one material into a read-only StateFlow for the screen. load fetches
 * only while the state is still Idle; reload always fetches, setting Loading first and then a
 * result from a coroutine tied to the ViewModel's lifetime. progressOf reads saved playback
 * progress straight from the store and never touches the list state.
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

class ArticleListViewModel : ViewModel() {
    private val _ui = MutableStateFlow(ArticleListUiState())
    val ui: StateFlow<ArticleListUiState> = _ui.asStateFlow()

    /** 首次进入才请求；配置重建保留数据。见 [BookDetailViewModel.load]。 */
    fun load(bookId: Int) {
        // Any state other than Idle, including an error state, skips the fetch, so only reload
        // retries.
        if (_ui.value.state != BrowseState.Idle) return
        reload(bookId)
    }

    fun reload(bookId: Int) {
        _ui.value = _ui.value.copy(state = BrowseState.Loading)
        viewModelScope.launch {
            try {
                val list = ListenRepository.articles(bookId)
                _ui.value = ArticleListUiState(
                    state = if (list.isEmpty()) BrowseState.Empty("这本素材下还没有内容") else BrowseState.Ready,
                    articles = list,
                )
            } catch (e: Exception) {
                // Unlike the success path, a failure copies the old state, so articles loaded
                // earlier stay visible.
                _ui.value = _ui.value.copy(
                    state = e.toBrowseState("这本素材下还没有内容")
                )
            }
        }
    }

    /** 该文章上次听到哪。 */
    fun progressOf(articleId: Int): ListenProgress? =
        ListenProgressStore.progress(AppContainer.instance.context, ListenItemKey.Article(articleId).raw)
}
