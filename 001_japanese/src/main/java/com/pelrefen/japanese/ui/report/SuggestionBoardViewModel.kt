/*
 * Holds the suggestion board's screen state in one StateFlow and changes it through three
 * coroutine actions: loading the list, toggling a vote and creating a suggestion. Each action
 * reads the access token from the shared auth service at call time. Voting and creating stop early
 * when there is no token. Loading still runs without one.
 */
package com.pelrefen.japanese.ui.report

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.api.CreateSuggestionRequest
import com.pelrefen.japanese.data.api.SuggestionResponse
import com.pelrefen.japanese.platform.AppToast
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SuggestionBoardViewModel : ViewModel() {
    /**
     * The shared container supplies the auth service, API service and platform context that every
     * action below uses.
     */
    private val app = AppContainer.instance

    private val _ui = MutableStateFlow(SuggestionBoardUiState())
    val ui: StateFlow<SuggestionBoardUiState> = _ui.asStateFlow()

    /**
     * This is computed on each read, so it follows login and logout without any stored flag.
     */
    val canWrite: Boolean get() = app.authService.accessToken != null

    fun load() {
        viewModelScope.launch {
            _ui.update { it.copy(loading = true) }
            runCatching {
                // With no token the header is null and the list request is sent with a null
                // header.
                val header = app.authService.accessToken?.let { "Bearer $it" }
                app.apiService.listSuggestions(header).items
            }
                .onSuccess { items -> _ui.update { it.copy(items = items, loading = false, error = null) } }
                .onFailure { e -> _ui.update { it.copy(loading = false, error = "加载失败：${e.message ?: "网络错误"}") } }
        }
    }

    /** 点赞/取消点赞，以服务端返回的计数和投票状态回填。 */
    fun toggleVote(item: SuggestionResponse) {
        // With no token the call returns at once, without touching the busy set or showing a
        // toast.
        val token = app.authService.accessToken ?: return
        viewModelScope.launch {
            // The id stays in busyIds for the whole request. The update at the end removes it
            // after either success or failure.
            _ui.update { it.copy(busyIds = it.busyIds + item.id) }
            runCatching { app.apiService.voteSuggestion("Bearer $token", item.id) }
                .onSuccess { r ->
                    _ui.update { state ->
                        state.copy(items = state.items.map {
                            // Only the item with the matching id is replaced. It takes the
                            // server's voted flag and vote_count rather than a locally adjusted
                            // count.
                            if (it.id == item.id) it.copy(my_vote = r.voted, vote_count = r.vote_count) else it
                        })
                    }
                }
                .onFailure { AppToast.show("投票失败，稍后再试") }
            _ui.update { it.copy(busyIds = it.busyIds - item.id) }
        }
    }

    fun create(title: String, body: String?, onDone: (Boolean) -> Unit) {
        val token = app.authService.accessToken
        // With no token, onDone(false) is called synchronously and no request is made.
        if (token == null) { onDone(false); return }
        viewModelScope.launch {
            runCatching {
                app.apiService.createSuggestion(
                    "Bearer $token",
                    CreateSuggestionRequest(
                        title, body,
                        app.context.platformName,
                        app.context.appVersionName,
                    ),
                )
            }
                .onSuccess { s ->
                    _ui.update { it.copy(items = listOf(s) + it.items) }
                    AppToast.show("已提交，谢谢")
                    // The new item is already at the head of the list when the caller is told the
                    // result.
                    onDone(true)
                }
                .onFailure { AppToast.show("提交失败，稍后再试"); onDone(false) }
        }
    }
}
