/*
 * Keeps the challenge screen's state in one StateFlow, which the UI observes and only this
 * ViewModel writes. Loading and creating each read an access token first, then call the API inside
 * runCatching and fold the success or failure into a copy of the current state. A created
 * challenge is put at the top of the list already held, so no reload is needed. Each response is
 * turned into a ChallengeUiItem by toUiItem, which also records whether the signed-in user is the
 * challenger.
 */
package com.pelrefen.japanese.ui.social

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.api.ChallengeResponse
import com.pelrefen.japanese.data.api.CreateChallengeRequest
import com.pelrefen.japanese.data.api.apiMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ChallengeViewModel : ViewModel() {

    private val app = AppContainer.instance

    /**
     * Starts with isLoading set so the first frame shows loading before the coroutine launched
     * from init has run.
     */
    private val _uiState = MutableStateFlow(ChallengeUiState(isLoading = true))
    val uiState: StateFlow<ChallengeUiState> = _uiState.asStateFlow()

    init {
        loadChallenges()
    }

    fun loadChallenges() {
        viewModelScope.launch {
            val token = app.authService.accessToken
            if (token.isNullOrBlank()) {
                // Builds a new state instead of copying, so any challenges already shown and the
                // other fields go back to ChallengeUiState's defaults.
                _uiState.value = ChallengeUiState(errorMessage = "请先登录后查看挑战")
                return@launch
            }

            // Copying keeps the current list on screen while the reload runs.
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)

            runCatching { app.apiService.getMyChallenges("Bearer $token") }
                .onSuccess { challenges ->
                    _uiState.value = _uiState.value.copy(
                        challenges = challenges.map(::toUiItem),
                        isLoading = false,
                        errorMessage = null,
                    )
                }
                .onFailure { throwable ->
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        errorMessage = "加载失败：${throwable.apiMessage("未知错误")}",
                    )
                }
        }
    }

    /**
     * Asks for twice as many candidates as needed and shuffles them, so repeated challenges
     * differ. For wordCount 20 it fetches up to 40 and keeps 20. If fewer exist, the request uses
     * the smaller real count.
     */
    fun createChallenge(level: String, wordCount: Int = 20) {
        viewModelScope.launch {
            val token = app.authService.accessToken
            if (token.isNullOrBlank()) {
                _uiState.value = _uiState.value.copy(createError = "请先登录后再创建挑战")
                return@launch
            }

            _uiState.value = _uiState.value.copy(isCreating = true, createError = null)

            runCatching<ChallengeResponse> {
                // Fall back to all words of the level when there are no study words.
                val words = app.wordRepository.getStudyWords(level = level, limit = wordCount * 2)
                    .ifEmpty { app.wordRepository.getWordsByLevel(level = level, limit = wordCount * 2) }
                    .shuffled()
                    .take(wordCount)
                // The thrown IllegalStateException is caught by runCatching, so an empty level
                // ends in onFailure like an API error.
                check(words.isNotEmpty()) { "该等级暂无可用词汇" }

                // The result puts the new item first and drops any older item with the same id, so
                // the list never shows it twice.
                app.apiService.createChallenge(
                    token = "Bearer $token",
                    body = CreateChallengeRequest(
                        jlpt_level = level,
                        word_count = words.size,
                        word_ids = words.joinToString(",") { it.id.toString() },
                    ),
                )
            }.onSuccess { created ->
                _uiState.value = _uiState.value.copy(
                    challenges = listOf(toUiItem(created)) + _uiState.value.challenges.filterNot { it.id == created.id },
                    isCreating = false,
                    createError = null,
                    toastMessage = "挑战已创建",
                )
            }.onFailure { throwable ->
                _uiState.value = _uiState.value.copy(
                    isCreating = false,
                    createError = throwable.apiMessage("创建挑战失败"),
                )
            }
        }
    }

    /**
     * Call this once the toast has been shown, or a new collector would show it again.
     */
    fun consumeToast() {
        _uiState.value = _uiState.value.copy(toastMessage = null)
    }

    /**
     * Word ids are parsed from a comma string and entries that are not numbers are dropped, so
     * "12, 7,x" gives [12, 7].
     */
    private fun toUiItem(response: ChallengeResponse): ChallengeUiItem {
        val currentUserId = app.authService.currentUser.value?.id
        return ChallengeUiItem(
            id = response.id,
            challengerId = response.getChallengerId(),
            challengerName = response.getChallengerName(),
            challengeeId = response.getChallengeeId(),
            challengeeName = response.getChallengeeName(),
            level = response.getJlptLevel().uppercase(),
            wordCount = response.getWordCount(),
            wordIds = response.getWordIds().split(",").mapNotNull { it.trim().toLongOrNull() },
            challengerScore = response.getChallengerScore(),
            challengeeScore = response.getChallengeeScore(),
            challengerTime = response.getChallengerTime(),
            challengeeTime = response.getChallengeeTime(),
            status = ChallengeStatus.fromApi(response.status),
            isChallenger = response.getChallengerId() == currentUserId,
        )
    }
}
