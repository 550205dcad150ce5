/*
 * Holds the study-group screen's state as one immutable StudyGroupUiState in a StateFlow, and
 * every action replaces it with a modified copy. Each network action reads the access token and
 * sends it as a Bearer header. It then runs the API call in viewModelScope inside runCatching and
 * writes either the result or an error message back into the state. Groups, members and goals are
 * merged into the state by id rather than replacing it wholesale. The toast and goalError fields
 * stay set until the UI calls the matching consume method.
 */
package com.pelrefen.japanese.ui.social

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.api.CreateGroupRequest
import com.pelrefen.japanese.data.api.GroupGoalRequest
import com.pelrefen.japanese.data.api.GroupGoalResponse
import com.pelrefen.japanese.data.api.GroupMemberResponse
import com.pelrefen.japanese.data.api.GroupResponse
import com.pelrefen.japanese.data.api.JoinGroupRequest
import com.pelrefen.japanese.data.api.apiMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class StudyGroupViewModel : ViewModel() {
    private val app = AppContainer.instance
    /**
     * Every update reads _uiState.value at that moment and writes a copy, so fields set by other
     * actions are kept.
     */
    private val _uiState = MutableStateFlow(StudyGroupUiState())
    val uiState: StateFlow<StudyGroupUiState> = _uiState.asStateFlow()

    /**
     * Fetching starts as soon as the ViewModel is built, so a missing token shows the login error
     * immediately.
     */
    init { loadGroups() }

    fun loadGroups() {
        viewModelScope.launch {
            val token = app.authService.accessToken
            if (token.isNullOrBlank()) {
                // This builds a fresh default state instead of a copy, so any groups, members or
                // goals already held are dropped.
                _uiState.value = StudyGroupUiState(isLoading = false, errorMessage = "请先登录后查看学习小组")
                return@launch
            }
            // Clearing the old error here means a retry does not keep showing the previous failure
            // while loading.
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
            runCatching {
                // Mapping runs inside runCatching, so a failure while converting responses also
                // reaches onFailure.
                app.apiService.getPublicGroups("Bearer $token").map { it.toGroupUiItem() }
            }.onSuccess { groups ->
                _uiState.value = _uiState.value.copy(groups = groups, isLoading = false, errorMessage = null)
            }.onFailure { error ->
                _uiState.value = _uiState.value.copy(isLoading = false, errorMessage = "加载失败：${error.apiMessage("未知错误")}")
            }
        }
    }

    fun createGroup(name: String, description: String?, isPublic: Boolean) {
        viewModelScope.launch {
            val token = app.authService.accessToken
            if (token.isNullOrBlank()) {
                _uiState.value = _uiState.value.copy(createError = "请先登录后再创建小组")
                return@launch
            }
            _uiState.value = _uiState.value.copy(isCreating = true, createError = null)
            runCatching {
                // The name is trimmed, and a description that is empty after trimming is sent as
                // null. For example, "  " becomes null.
                app.apiService.createGroup(
                    "Bearer $token",
                    CreateGroupRequest(
                        name = name.trim(),
                        description = description?.trim()?.takeIf { it.isNotEmpty() },
                        is_public = isPublic
                    )
                )
            }.onSuccess { group ->
                val current = _uiState.value
                // The new group goes first, and any existing entry with the same id is removed.
                // With groups [A, B] and response B, the result is [B, A].
                _uiState.value = current.copy(
                    isCreating = false,
                    createError = null,
                    groups = listOf(group.toGroupUiItem()) + current.groups.filterNot { it.id == group.id },
                    toastMessage = "小组已创建"
                )
            }.onFailure { error ->
                _uiState.value = _uiState.value.copy(isCreating = false, createError = error.apiMessage("创建小组失败"))
            }
        }
    }

    fun joinGroup(inviteCode: String) {
        viewModelScope.launch {
            val token = app.authService.accessToken
            if (token.isNullOrBlank()) {
                _uiState.value = _uiState.value.copy(joinError = "请先登录后再加入小组")
                return@launch
            }
            _uiState.value = _uiState.value.copy(isJoining = true, joinError = null)
            runCatching {
                // The invite code is normalised before sending, so " ab12 " is sent as "AB12".
                app.apiService.joinGroup(
                    "Bearer $token",
                    JoinGroupRequest(inviteCode.trim().uppercase())
                )
            }.onSuccess { group ->
                val current = _uiState.value
                // This uses the same front-insert and de-duplicate-by-id merge as createGroup.
                _uiState.value = current.copy(
                    isJoining = false,
                    joinError = null,
                    groups = listOf(group.toGroupUiItem()) + current.groups.filterNot { it.id == group.id },
                    toastMessage = "已加入小组"
                )
            }.onFailure { error ->
                _uiState.value = _uiState.value.copy(isJoining = false, joinError = error.apiMessage("加入小组失败"))
            }
        }
    }

    fun loadMembers(groupId: String) {
        // Unlike the group actions, only a null token stops here, and it returns without setting
        // any error.
        val accessToken = app.authService.accessToken ?: return
        viewModelScope.launch {
            // Only one loading group id is tracked, and it is reset to null when any member
            // request finishes.
            _uiState.value = _uiState.value.copy(loadingMembersGroupId = groupId, memberError = null)
            runCatching {
                // On success the list for this group id replaces any earlier one, and other
                // groups' lists are kept.
                app.apiService.getGroupMembers("Bearer $accessToken", groupId)
                    .map { member -> member.toMemberUiItem() }
            }.onSuccess { members ->
                _uiState.value = _uiState.value.copy(
                    loadingMembersGroupId = null,
                    memberError = null,
                    membersByGroupId = _uiState.value.membersByGroupId + (groupId to members)
                )
            }.onFailure { error ->
                _uiState.value = _uiState.value.copy(
                    loadingMembersGroupId = null,
                    memberError = "加载成员失败：${error.apiMessage("未知错误")}"
                )
            }
        }
    }

    /** 拉取小组本周目标 **/
    fun loadGoal(groupId: String) {
        // The token is read before launching, and a null token makes the call return without
        // changing state.
        val accessToken = app.authService.accessToken ?: return
        viewModelScope.launch {
            // No loading flag or error is set. On failure the previously stored goal for the group
            // stays as it was.
            runCatching {
                app.apiService.getGroupGoal("Bearer $accessToken", groupId)
            }.onSuccess { response ->
                val current = _uiState.value
                _uiState.value = current.copy(
                    goalsByGroupId = current.goalsByGroupId + (groupId to response.toGoalUiItem())
                )
            }
            // 失败时静默忽略
        }
    }

    /** 设置/更新本周目标 **/
    fun setGoal(groupId: String, targetWords: Int) {
        val accessToken = app.authService.accessToken ?: return
        // Validation happens before any request. A target of 0 or below only sets goalError.
        if (targetWords <= 0) {
            _uiState.value = _uiState.value.copy(goalError = "目标要大于 0")
            return
        }
        viewModelScope.launch {
            // savingGoalGroupId marks the group whose goal is being saved, so the UI can show
            // progress for it.
            _uiState.value = _uiState.value.copy(savingGoalGroupId = groupId, goalError = null)
            runCatching {
                app.apiService.setGroupGoal(
                    "Bearer $accessToken",
                    groupId,
                    GroupGoalRequest(target_words = targetWords)
                )
            }.onSuccess { response ->
                val current = _uiState.value
                // The stored goal and the toast use the server's response rather than the
                // requested value.
                _uiState.value = current.copy(
                    savingGoalGroupId = null,
                    goalsByGroupId = current.goalsByGroupId + (groupId to response.toGoalUiItem()),
                    toastMessage = "本周目标已设为 ${response.targetWords} 词"
                )
            }.onFailure { error ->
                _uiState.value = _uiState.value.copy(
                    savingGoalGroupId = null,
                    goalError = error.apiMessage("设置目标失败")
                )
            }
        }
    }

    /**
     * The UI calls this after showing goalError, so the same error is not shown again.
     */
    fun consumeGoalError() {
        _uiState.value = _uiState.value.copy(goalError = null)
    }

    /**
     * The response's week_start field becomes weekStart, and the other fields are copied as they
     * are.
     */
    private fun com.pelrefen.japanese.data.api.GroupGoalResponse.toGoalUiItem() =
        GroupGoalUiItem(
            targetWords = targetWords,
            currentWords = currentWords,
            weekStart = week_start
        )

    /**
     * The UI calls this after showing a toast, so it appears once per successful action.
     */
    fun consumeToast() {
        _uiState.value = _uiState.value.copy(toastMessage = null)
    }

    /**
     * This is a field-by-field copy of the API group into the UI model.
     */
    private fun GroupResponse.toGroupUiItem() = StudyGroupUiItem(
        id = id,
        name = name,
        description = description,
        creatorId = creatorId,
        memberCount = memberCount,
        maxMembers = maxMembers,
        isPublic = isPublic,
        inviteCode = inviteCode,
        createdAt = createdAt
    )

    /**
     * This is a field-by-field copy of the API member into the UI model.
     */
    private fun GroupMemberResponse.toMemberUiItem() = GroupMemberUiItem(
        id = id,
        groupId = groupId,
        userId = userId,
        displayName = displayName,
        avatarUrl = avatarUrl,
        weeklyWords = weeklyWords,
        role = role,
        joinedAt = joinedAt
    )
}
