/*
 * Loads a plaza feed of posts and lets the user report a post or block its author, publishing
 * everything through one PlazaUiState flow. Construction starts a load, which reads the access
 * token, fetches posts and maps each response into a display item marked with whether the current
 * user wrote it. Reporting and blocking read the token and API from the shared AppContainer, not
 * from the constructor lambdas. They report results only as a one-shot toast, which the UI clears
 * with consumeToast.
 */
package com.pelrefen.japanese.ui.social

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.api.PlazaPostResponse
import com.pelrefen.japanese.data.api.SocialBlockRequest
import com.pelrefen.japanese.data.api.SocialReportRequest
import com.pelrefen.japanese.data.api.apiMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Each lambda defaults to the shared AppContainer. Passing others swaps the token, user id and
 * fetch sources, but only loadPosts uses them.
 */
class PlazaViewModel(
    private val accessToken: () -> String? = {
        AppContainer.instance.authService.accessToken
    },
    private val currentUserId: () -> String? = {
        AppContainer.instance.authService.currentUser.value?.id
    },
    private val fetchPosts: suspend (String) -> List<PlazaPostResponse> = { token ->
        AppContainer.instance.apiService.getPlazaPosts("Bearer $token")
    },
) : ViewModel() {
    // Starts in the loading state because init calls loadPosts straight away.
    private val _uiState = MutableStateFlow(PlazaUiState(isLoading = true))
    val uiState: StateFlow<PlazaUiState> = _uiState.asStateFlow()

    init {
        loadPosts()
    }

    private fun getApp(): AppContainer = AppContainer.instance

    fun loadPosts() {
        viewModelScope.launch {
            val token = accessToken()
            // A null or blank token replaces the whole state with a fresh needs-login state, so
            // earlier posts, errors and toasts are dropped.
            if (token.isNullOrBlank()) {
                _uiState.value = PlazaUiState(requiresLogin = true)
                return@launch
            }
            // Copying keeps any already-shown posts and toast visible while the reload runs.
            _uiState.value = _uiState.value.copy(
                isLoading = true,
                errorMessage = null,
                requiresLogin = false,
            )
            runCatching { fetchPosts(token) }
                .onSuccess { posts ->
                    val me = currentUserId()
                    // A blank display name falls back to the first eight characters of the user
                    // id, so "abcdef123456" shows as "abcdef12". isOwnPost is false whenever no
                    // current user id is known.
                    _uiState.value = _uiState.value.copy(
                        posts = posts.map { dto ->
                            PlazaPostUiItem(
                                id = dto.id,
                                userId = dto.userId,
                                displayName = dto.displayName.ifBlank { dto.userId.take(8) },
                                avatarUrl = dto.avatarUrl,
                                imageUrl = dto.imageUrl,
                                wordsLearned = dto.wordsLearned,
                                streak = dto.streak,
                                date = dto.date,
                                createdAt = dto.createdAt,
                                isOwnPost = me != null && dto.userId == me,
                            )
                        },
                        isLoading = false,
                        errorMessage = null,
                    )
                }
                .onFailure { error ->
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        errorMessage = "加载失败：${error.apiMessage("未知错误")}",
                    )
                }
        }
    }

    fun reportPost(post: PlazaPostUiItem, reason: String) {
        // A blank reason returns without any network call or toast.
        if (reason.isBlank()) return
        viewModelScope.launch {
            // orEmpty folds a null token into the blank check, so both cases end in the login
            // toast.
            val token = getApp().authService.accessToken.orEmpty()
            if (token.isBlank()) {
                _uiState.value = _uiState.value.copy(toastMessage = "请先登录后再举报")
                return@launch
            }
            runCatching {
                getApp().apiService.reportSocialContent(
                    token = "Bearer $token",
                    body = SocialReportRequest(
                        content_type = "checkin_card",
                        content_id = post.id,
                        reported_user_id = post.userId,
                        reason = reason,
                    ),
                )
            }.onSuccess {
                _uiState.value = _uiState.value.copy(toastMessage = "举报已提交，我们会尽快处理")
            }.onFailure { error ->
                _uiState.value = _uiState.value.copy(toastMessage = "举报失败：${error.apiMessage("请稍后再试")}")
            }
        }
    }

    fun blockUser(post: PlazaPostUiItem) {
        // Own posts return early, so a user never sends a block request for themselves.
        if (post.isOwnPost) return
        viewModelScope.launch {
            val token = getApp().authService.accessToken.orEmpty()
            if (token.isBlank()) {
                _uiState.value = _uiState.value.copy(toastMessage = "请先登录后再屏蔽")
                return@launch
            }
            runCatching {
                getApp().apiService.blockSocialUser(
                    token = "Bearer $token",
                    body = SocialBlockRequest(blocked_id = post.userId),
                )
            }.onSuccess {
                // After a successful block, every loaded post by that user is removed locally
                // without refetching.
                val remaining = _uiState.value.posts.filterNot { it.userId == post.userId }
                _uiState.value = _uiState.value.copy(
                    posts = remaining,
                    toastMessage = "已屏蔽该用户",
                )
            }.onFailure { error ->
                _uiState.value = _uiState.value.copy(toastMessage = "屏蔽失败：${error.apiMessage("请稍后再试")}")
            }
        }
    }

    // The toast is one-shot, so the UI should call this after showing it to keep it from appearing
    // again.
    fun consumeToast() {
        _uiState.value = _uiState.value.copy(toastMessage = null)
    }
}
