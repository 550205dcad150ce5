/*
 * Accepts a challenge by id through the API and publishes the outcome as a ChallengeAcceptUiState
 * on a StateFlow. acceptChallenge reads the access token and calls the accept endpoint. If that
 * call fails, it searches the user's own challenges before reporting an error. The last requested
 * id guards against repeated launches for the same challenge. toUiItem maps an API response into a
 * ChallengeUiItem and resolves whether the current user is the challenger.
 */
package com.pelrefen.japanese.ui.social

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.api.ChallengeResponse
import com.pelrefen.japanese.data.api.apiMessage

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ChallengeAcceptViewModel : ViewModel() {

    private val app = AppContainer.instance
    private val _uiState = MutableStateFlow(ChallengeAcceptUiState())
    val uiState: StateFlow<ChallengeAcceptUiState> = _uiState.asStateFlow()
    /**
     * Set before the coroutine starts, so a repeat call with the same id is ignored even if the
     * first attempt ended in an error.
     */
    private var loadedChallengeId: String? = null

    fun acceptChallenge(challengeId: String) {
        if (loadedChallengeId == challengeId) return
        loadedChallengeId = challengeId
        viewModelScope.launch {
            val token = app.authService.accessToken
            // A missing or blank token ends in an error state without any network call.
            if (token.isNullOrBlank()) {
                _uiState.value = ChallengeAcceptUiState(
                    isLoading = false,
                    errorMessage = "请先登录后再接受挑战"
                )
                return@launch
            }

            // Resets the state to loading, which clears any previous challenge or error.
            _uiState.value = ChallengeAcceptUiState(isLoading = true)
            val acceptResult = runCatching {
                app.apiService.acceptChallenge("Bearer $token", challengeId)
            }
            acceptResult.getOrNull()?.let { response ->
                _uiState.value = ChallengeAcceptUiState(
                    isLoading = false,
                    challenge = response.toUiItem()
                )
                return@launch
            }

            // Accepting failed: the challenge may already be accepted, so look it up among the user's challenges
            val acceptError = acceptResult.exceptionOrNull() ?: return@launch
            // Any failure of this lookup is swallowed and treated like no match, so the original
            // accept error is what gets shown.
            val existing = runCatching {
                app.apiService.getMyChallenges("Bearer $token")
                    .firstOrNull { it.id == challengeId }
            }.getOrNull()
            _uiState.value = if (existing != null) {
                ChallengeAcceptUiState(
                    isLoading = false,
                    challenge = existing.toUiItem()
                )
            } else {
                ChallengeAcceptUiState(
                    isLoading = false,
                    errorMessage = acceptError.apiMessage("接受挑战失败")
                )
            }
        }
    }

    private fun ChallengeResponse.toUiItem(): ChallengeUiItem {
        val currentUserId = app.authService.currentUser.value?.id
        // wordIds arrives comma-separated, and entries that are not numbers are dropped, so " 12,
        // x,7" becomes [12, 7]; jlptLevel is upper-cased.
        return ChallengeUiItem(
            id = id,
            challengerId = getChallengerId(),
            challengerName = getChallengerName(),
            challengeeId = getChallengeeId(),
            challengeeName = getChallengeeName(),
            level = getJlptLevel().uppercase(),
            wordCount = getWordCount(),
            wordIds = getWordIds().split(",").mapNotNull { it.trim().toLongOrNull() },
            challengerScore = getChallengerScore(),
            challengeeScore = getChallengeeScore(),
            challengerTime = getChallengerTime(),
            challengeeTime = getChallengeeTime(),
            status = ChallengeStatus.fromApi(status),
            isChallenger = getChallengerId() == currentUserId
        )
    }
}
