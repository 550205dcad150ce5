/*
 * Immutable study-group screen state: members and goals are held per group, keyed by group id,
 * with separate flags and nullable messages for each operation.
 */
package com.pelrefen.japanese.ui.social

data class StudyGroupUiState(
    val groups: List<StudyGroupUiItem> = emptyList(),
    val membersByGroupId: Map<String, List<GroupMemberUiItem>> = emptyMap(),
    val goalsByGroupId: Map<String, GroupGoalUiItem> = emptyMap(),
    val savingGoalGroupId: String? = null,
    val goalError: String? = null,
    val isLoading: Boolean = true,
    val isCreating: Boolean = false,
    val isJoining: Boolean = false,
    val loadingMembersGroupId: String? = null,
    val errorMessage: String? = null,
    val createError: String? = null,
    val joinError: String? = null,
    val memberError: String? = null,
    val toastMessage: String? = null
)
