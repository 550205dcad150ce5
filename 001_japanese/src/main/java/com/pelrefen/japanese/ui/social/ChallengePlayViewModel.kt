/*
 * Runs one challenge round: it loads a challenge by id from the user's challenge list, turns its
 * word ids into word details in the challenge's own order, then steps through them as the user
 * rates each word. Each rating updates the word's stored progress and adaptive data and records
 * the answer in the session recorder. The UI state moves to the next word and keeps the correct
 * and incorrect tallies. After the last word the session is ended and the score is uploaded, with
 * the outcome stored in the state. rate has no effect until loadChallenge has filled in the words.
 */
package com.pelrefen.japanese.ui.social

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.api.SubmitChallengeScoreRequest
import com.pelrefen.japanese.data.api.apiMessage
import com.pelrefen.japanese.data.repository.WordRepository
import com.pelrefen.japanese.domain.model.ReviewContext
import com.pelrefen.japanese.domain.model.ReviewRating
import com.pelrefen.japanese.domain.model.StudyMode
import com.pelrefen.japanese.service.StudyActivityClock
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ChallengePlayViewModel : ViewModel() {

    private val app = AppContainer.instance

    private val _uiState = MutableStateFlow(ChallengePlayUiState())
    val uiState: StateFlow<ChallengePlayUiState> = _uiState.asStateFlow()

    /**
     * Set before loading starts, so a second call with the same id returns at once, even while the
     * first load is still running. A failed load clears it, so a later call loads again.
     */
    private var loadedChallengeId: String? = null

    /**
     * Both clocks are reset once the words have loaded. sessionStartMs feeds the total active
     * time, and wordStartMs feeds the time spent on each word.
     */
    private var sessionStartMs = System.currentTimeMillis()
    private var wordStartMs = System.currentTimeMillis()

    private var rateJob: Job? = null

    fun loadChallenge(challengeId: String) {
        if (loadedChallengeId == challengeId) return
        loadedChallengeId = challengeId

        viewModelScope.launch {
            val token = app.authService.accessToken
            // Without a token nothing is fetched, and the state shows an error with loading off.
            if (token.isNullOrBlank()) {
                _uiState.value = ChallengePlayUiState(isLoading = false, errorMessage = "请先登录后再开始挑战")
                if (loadedChallengeId == challengeId) loadedChallengeId = null
                return@launch
            }

            _uiState.value = ChallengePlayUiState(isLoading = true)

            val loaded = runCatching {
                val me = app.authService.currentUser.value?.id
                // The whole challenge list is fetched and mapped, and the wanted challenge is
                // picked by id. wordIds arrive as a comma-separated string, and entries that
                // aren't numbers are dropped, so "3, x,7" gives [3, 7]. isChallenger is true only
                // when the current user's id matches the challenger id.
                val challenges = app.apiService.getMyChallenges("Bearer $token").map { c ->
                    ChallengeUiItem(
                        id = c.id,
                        challengerId = c.getChallengerId(),
                        challengerName = c.getChallengerName(),
                        challengeeId = c.getChallengeeId(),
                        challengeeName = c.getChallengeeName(),
                        level = c.getJlptLevel().uppercase(),
                        wordCount = c.getWordCount(),
                        wordIds = c.getWordIds().split(",").mapNotNull { it.trim().toLongOrNull() },
                        challengerScore = c.getChallengerScore(),
                        challengeeScore = c.getChallengeeScore(),
                        challengerTime = c.getChallengerTime(),
                        challengeeTime = c.getChallengeeTime(),
                        status = ChallengeStatus.fromApi(c.status),
                        isChallenger = c.getChallengerId() == me,
                    )
                }
                // A missing challenge throws, and runCatching sends that to the failure branch.
                val challenge = challenges.firstOrNull { it.id == challengeId }
                    ?: throw IllegalStateException("未找到该挑战")
                val details = app.wordRepository.getWordDetails(challenge.wordIds)
                val map = details.associateBy { it.word.id }
                // Keep the challenge's word order.
                val words = challenge.wordIds.mapNotNull { map[it] }
                // Words whose details weren't found are skipped, and only an empty result fails
                // the load.
                if (words.isEmpty()) error("挑战词汇加载失败")
                Pair(challenge, words)
            }

            // The timers start here, after the network wait, so loading time isn't counted.
            loaded.onSuccess { (challenge, words) ->
                sessionStartMs = System.currentTimeMillis()
                wordStartMs = sessionStartMs
                _uiState.value = ChallengePlayUiState(
                    challenge = challenge,
                    words = words,
                    isLoading = false,
                )
            }.onFailure { error ->
                if (loadedChallengeId == challengeId) loadedChallengeId = null
                _uiState.value = ChallengePlayUiState(
                    isLoading = false,
                    errorMessage = error.apiMessage("加载挑战失败"),
                )
            }
        }
    }

    fun rate(rating: ReviewRating) {
        if (rateJob?.isActive == true) return
        val current = _uiState.value
        val progress = current.currentWord ?: return
        // Measured from when the current word started. For example, a word started at 10,000 ms
        // and rated at 13,500 ms gives 3500.
        val elapsedMs = (System.currentTimeMillis() - wordStartMs).toInt()
        // Whether an answer counts as correct comes from the verdict a default ReviewContext
        // resolves for the rating, together with the rating's quality.
        val isCorrect = WordRepository.countsAsCorrect(
            ReviewContext().resolvedVerdict(rating),
            rating.quality,
        )

        // current is captured before the launch, so the tallies and the next index build on the
        // state as it was when the user rated.
        rateJob = viewModelScope.launch {
            val wordId = progress.word.id
            // Read before updateProgress, so the recorder gets the value from before the answer.
            val oldProgress = app.wordRepository.getProgress(wordId)
            app.wordRepository.updateProgress(wordId, rating)
            app.wordRepository.updateAdaptiveData(wordId, elapsedMs, isCorrect, StudyMode.CLASSIC.rawValue)
            app.sessionRecorder.recordAnswer(wordId, oldProgress)
            app.sessionRecorder.recordRep(wordId)

            val correct = current.correctCount + if (isCorrect) 1 else 0
            val wrong = current.incorrectCount + if (isCorrect) 0 else 1
            val nextIndex = current.currentIndex + 1

            // With 10 words, rating at index 9 gives nextIndex 10, which ends the round instead of
            // moving on.
            if (nextIndex >= current.words.size) {
                _uiState.value = current.copy(
                    correctCount = correct,
                    incorrectCount = wrong,
                    isSubmitting = true,
                    elapsedSeconds = elapsedSeconds(),
                )
                // submitScore reads _uiState.value, so the submitting state must be set first.
                submitScore()
            } else {
                // Reset only when another word follows.
                wordStartMs = System.currentTimeMillis()
                _uiState.value = current.copy(
                    currentIndex = nextIndex,
                    correctCount = correct,
                    incorrectCount = wrong,
                )
            }
        }
    }

    /**
     * The local session is ended first, whether or not the upload happens.
     */
    private suspend fun submitScore() {
        val state = _uiState.value
        val challenge = state.challenge ?: return
        val accessToken = app.authService.accessToken
        val elapsed = state.elapsedSeconds
        app.sessionRecorder.endSession(
            mode = StudyMode.CLASSIC,
            wordsStudied = state.correctCount + state.incorrectCount,
            correct = state.correctCount,
            incorrect = state.incorrectCount,
            durationSeconds = elapsed,
            jlptLevel = challenge.level,
        )

        // All three outcomes set showResult and clear isSubmitting. They differ only in
        // submitError, which is null only when the upload succeeds.
        if (accessToken.isNullOrBlank()) {
            _uiState.value = state.copy(
                showResult = true,
                isSubmitting = false,
                submitError = "登录状态已失效，成绩未提交",
                elapsedSeconds = elapsed,
            )
            return
        }

        runCatching {
            app.apiService.submitChallengeScore(
                token = "Bearer $accessToken",
                challengeId = challenge.id,
                body = SubmitChallengeScoreRequest(
                    score = state.correctCount,
                    time_seconds = elapsed,
                    is_challenger = challenge.isChallenger,
                ),
            )
        }.onSuccess {
            _uiState.value = state.copy(
                showResult = true,
                isSubmitting = false,
                submitError = null,
                elapsedSeconds = elapsed,
            )
        }.onFailure { error ->
            _uiState.value = state.copy(
                showResult = true,
                isSubmitting = false,
                submitError = "提交失败：${error.apiMessage("未知错误")}",
                elapsedSeconds = elapsed,
            )
        }
    }

    /**
     * The shared clock counts the active seconds since sessionStartMs.
     */
    private fun elapsedSeconds(): Int = StudyActivityClock.shared.activeSeconds(sessionStartMs)
}
