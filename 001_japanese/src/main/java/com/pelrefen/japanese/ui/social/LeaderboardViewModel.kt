/*
 * Loads the leaderboard for the selected period and publishes every step as an immutable
 * LeaderboardUiState through a StateFlow. A load runs once at construction and again whenever the
 * period changes. Each load reads the token and stops with a login flag when the token is missing.
 * Otherwise it fetches, maps the rows through toUi and stores either the result or an error. The
 * token, user id and fetch come from constructor lambdas, so callers can replace the AppContainer
 * defaults.
 */
package com.pelrefen.japanese.ui.social

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.api.LeaderboardEntryResponse
import com.pelrefen.japanese.data.api.LeaderboardResponse
import com.pelrefen.japanese.data.api.apiMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LeaderboardViewModel(
    private val accessToken: () -> String? = { AppContainer.instance.authService.accessToken },
    private val currentUserId: () -> String? = (
        { AppContainer.instance.authService.currentUser.value?.id }
    ),
    private val fetch: suspend (String, String) -> LeaderboardResponse = { token, period ->
        AppContainer.instance.apiService.getLeaderboard("Bearer $token", period)
    }
) : ViewModel() {
    private val _uiState = MutableStateFlow(LeaderboardUiState(isLoading = true))
    val uiState: StateFlow<LeaderboardUiState> = _uiState.asStateFlow()

    init {
        loadLeaderboard()
    }

    fun switchPeriod(period: LeaderboardPeriod) {
        // Choosing the period that is already selected returns early, so no duplicate request is
        // sent.
        if (_uiState.value.selectedPeriod == period) return
        // The period is written to state first because loadLeaderboard reads it from state rather
        // than taking a parameter.
        _uiState.value = _uiState.value.copy(selectedPeriod = period)
        loadLeaderboard()
    }

    fun loadLeaderboard() {
        viewModelScope.launch {
            val token = accessToken()
            // A null or blank token also clears earlier rows and rank, so old data does not appear
            // beside the login prompt.
            if (token.isNullOrBlank()) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = null,
                    requiresLogin = true,
                    entries = emptyList(),
                    myRank = null,
                    myEntry = null
                )
                return@launch
            }

            // The period is captured before the suspending fetch, and the request uses this value.
            val period = _uiState.value.selectedPeriod
            _uiState.value = _uiState.value.copy(
                isLoading = true,
                errorMessage = null,
                requiresLogin = false
            )

            runCatching {
                fetch(token, period.apiValue)
            }.onSuccess { response ->
                if (_uiState.value.selectedPeriod != period) return@onSuccess
                val currentId = currentUserId()
                val uiEntries = response.entries.map { it.toUi(currentId) }
                // When the response has no myEntry, the viewer's row is looked up in the list
                // instead. If it is not there either, it stays null.
                val selfEntry = response.myEntry?.toUi(currentId) ?: uiEntries.firstOrNull { it.isCurrentUser }
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = null,
                    entries = uiEntries,
                    myRank = response.myRank,
                    myEntry = selfEntry
                )
            }.onFailure { error ->
                if (_uiState.value.selectedPeriod != period) return@onFailure
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = "加载失败：${error.apiMessage("未知错误")}",
                    entries = emptyList(),
                    myRank = null,
                    myEntry = null
                )
            }
        }
    }
}

/**
 * A blank name falls back to the first eight characters of the id, so id "abcdef1234" shows as
 * "abcdef12". When the current user id is null, no row is marked as the viewer's.
 */
private fun LeaderboardEntryResponse.toUi(currentUserId: String?): LeaderboardUiEntry =
    LeaderboardUiEntry(
        userId = id,
        displayName = displayName.ifBlank { id.take(8) },
        avatarUrl = avatarUrl,
        weeklyWords = weeklyWords,
        weeklyMinutes = weeklyMinutes,
        streak = streak,
        rank = rank,
        isCurrentUser = currentUserId != null && id == currentUserId
    )
