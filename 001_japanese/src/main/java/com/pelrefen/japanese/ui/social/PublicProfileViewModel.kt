/*
 * Builds the UI state for a user's profile screen, which shows either the viewer's own profile or
 * another user's. loadProfile resolves the "me" route to the signed-in user. For the user's own
 * profile it shows local data first, then replaces it with the server profile mixed with local
 * values. updateDisplayName applies a new name locally and then syncs it to the server. The
 * private helpers read local stats, achievements and settings, and they feed both the local-only
 * state and the merged state. All results are published through uiState.
 */
package com.pelrefen.japanese.ui.social

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.api.apiMessage
import com.pelrefen.japanese.service.RetentionMetrics
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class PublicProfileViewModel : ViewModel() {
    private val app = AppContainer.instance
    private val _uiState = MutableStateFlow(PublicProfileUiState(isLoading = true))
    val uiState: StateFlow<PublicProfileUiState> = _uiState.asStateFlow()

    fun loadProfile(routeUserId: String) {
        viewModelScope.launch {
            val token = app.authService.accessToken
            val currentUser = app.authService.currentUser.value
            val targetUserId = when {
                // With no signed-in user, the target stays the literal "me".
                routeUserId == "me" -> currentUser?.id ?: routeUserId
                else -> routeUserId
            }
            // The profile counts as the user's own when the target id matches the signed-in user,
            // or when the route is "me" even with no user.
            val isEditable = currentUser?.id == targetUserId || routeUserId == "me"
            // Own profile: show local data first, then refresh from the server if logged in
            if (isEditable) {
                // The loading flag stays on only when a token exists, because only then does a
                // server request follow.
                _uiState.value = loadLocalOwnProfile(isLoading = !token.isNullOrBlank())
                if (token.isNullOrBlank()) return@launch
            } else if (token.isNullOrBlank()) {
                // Another user's profile cannot be fetched without a token, so the state ends here
                // with a login prompt.
                _uiState.value = PublicProfileUiState(
                    isLoading = false,
                    errorMessage = "请先登录后查看个人主页"
                )
                return@launch
            }
            // On the own-profile path this keeps the local data on screen and only raises the
            // loading flag.
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)

            runCatching {
                app.apiService.getPublicProfile("Bearer $token", if (routeUserId == "me") "me" else routeUserId)
            }
                .onSuccess { profile ->
                    val localUnlocked = if (isEditable) localUnlockedAchievements() else null
                    val checkins = profile.recentCheckins.map {
                        PublicCheckinUiItem(it.date, it.wordsLearned, it.streak)
                    }
                    val localAvatarPath = if (isEditable) app.authService.localAvatarPath() else null
                    val localAvatarUpdatedAt = if (isEditable) app.authService.localAvatarLastModified() else 0L
                    // The user's own JLPT target comes from local settings rather than from the
                    // server copy.
                    val localJlptTarget = if (isEditable) localJlptTarget() else profile.jlptTarget
                    // Server check-ins are preferred. Local ones are used only when the server
                    // returns none and the profile is the user's own.
                    val localCheckins = if (checkins.isNotEmpty()) checkins else if (isEditable) localRecentCheckins() else emptyList()
                    _uiState.value = PublicProfileUiState(
                        userId = profile.id,
                        displayName = profile.displayName,
                        avatarUrl = profile.avatarUrl,
                        localAvatarPath = localAvatarPath,
                        localAvatarVersion = localAvatarUpdatedAt,
                        jlptTarget = localJlptTarget,
                        totalMastered = profile.totalMastered,
                        studyStreak = profile.studyStreak,
                        totalStudyMinutes = profile.totalStudyMinutes,
                        achievements = localUnlocked ?: profile.achievements?.map {
                            PublicAchievementUiItem(it.id, it.name, it.color)
                        },
                        recentCheckins = localCheckins,
                        isOwnProfile = isEditable,
                        isLoading = false,
                        errorMessage = null
                    )
                }
                .onFailure { e ->
                    if (isEditable) {
                        // If the server request fails on the user's own profile, the view falls
                        // back to local data with no error shown. Only other users' profiles show
                        // the failure message.
                        _uiState.value = loadLocalOwnProfile(isLoading = false)
                    } else {
                        _uiState.value = _uiState.value.copy(
                            isLoading = false,
                            errorMessage = "加载失败：${e.apiMessage("未知错误")}"
                        )
                    }
                }
        }
    }

    fun updateDisplayName(displayName: String) {
        val normalized = displayName.trim()
        // A name that is empty after trimming is ignored, and nothing is saved.
        if (normalized.isBlank()) return
        viewModelScope.launch {
            // The local copy is updated first, so the new name holds even when the user is signed
            // out or the server call fails.
            app.authService.updateDisplayNameLocally(normalized)
            _uiState.value = _uiState.value.copy(
                displayName = normalized,
                isSavingName = true,
                errorMessage = null
            )
            // When signed out, the save ends after the local update.
            if (!app.authService.isLoggedIn) {
                _uiState.value = _uiState.value.copy(isSavingName = false)
                return@launch
            }
            app.authService.updateDisplayName(normalized)
                .onSuccess { user ->
                    _uiState.value = _uiState.value.copy(
                        displayName = user.displayName ?: normalized,
                        isSavingName = false,
                        errorMessage = null
                    )
                }
                .onFailure { e ->
                    _uiState.value = _uiState.value.copy(
                        isSavingName = false,
                        errorMessage = "保存失败：${e.apiMessage("未知错误")}"
                    )
                }
        }
    }

    /**
     * Returns up to 10 days that have a check-in or any study activity, newest first. Every item
     * carries the current streak rather than a per-day streak. Words shown per day are learned
     * plus reviewed; for example, 5 learned and 12 reviewed gives 17.
     */
    private suspend fun localRecentCheckins(): List<PublicCheckinUiItem> {
        val streak = app.sessionRecorder.computeCurrentStreak()
        return app.sessionRecorder.getAllDailyStats()
            .filter { it.checkedIn || it.hasStudyActivity }
            .sortedByDescending { it.date }
            .take(10)
            .map {
                PublicCheckinUiItem(
                    date = it.date,
                    wordsLearned = it.wordsLearned + it.wordsReviewed,
                    streak = streak
                )
            }
    }

    /**
     * Builds a complete own-profile state from local sources only, so the profile can be shown
     * offline or before the server replies.
     */
    private suspend fun loadLocalOwnProfile(isLoading: Boolean): PublicProfileUiState {
        val user = app.authService.currentUser.value
        val displayName = app.authService.displayName
        val streak = app.sessionRecorder.computeCurrentStreak()
        val recentCheckins = localRecentCheckins()
        return PublicProfileUiState(
            userId = user?.id ?: "me",
            displayName = displayName,
            avatarUrl = user?.avatarUrl,
            localAvatarPath = app.authService.localAvatarPath(),
            localAvatarVersion = app.authService.localAvatarLastModified(),
            jlptTarget = localJlptTarget(),
            totalMastered = RetentionMetrics.solidCount(
                app.wordRepository.getAllProgress(),
                app.metricsStore.lastVerdictWrongContentIds()
            ),
            studyStreak = streak,
            totalStudyMinutes = app.sessionRecorder.getTotalStudyMinutes(),
            achievements = localUnlockedAchievements(),
            recentCheckins = recentCheckins,
            isOwnProfile = true,
            isLoading = isLoading,
            errorMessage = null
        )
    }

    private fun localUnlockedAchievements(): List<PublicAchievementUiItem> {
        return app.achievementService.getAllAchievements()
            .filter { it.isUnlocked }
            .map {
                PublicAchievementUiItem(
                    id = it.type.id,
                    name = it.type.displayName,
                    // ARGB value rendered as #RRGGBB
                    color = "#${it.type.color.toString(16).padStart(8, '0').takeLast(6)}"
                )
            }
    }

    private fun localJlptTarget(): String {
        // Defaults to "N5" both when the key is missing and when the stored value is null.
        return AppContainer.instance.context.prefs("settings").getString("jlpt_target", "N5") ?: "N5"
    }
}
