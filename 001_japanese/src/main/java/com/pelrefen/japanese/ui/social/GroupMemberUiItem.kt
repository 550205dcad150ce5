/*
 * Holds display data for one group member, including their weekly word count and role.
 */
package com.pelrefen.japanese.ui.social

data class GroupMemberUiItem(
    val id: String,
    val groupId: String,
    val userId: String,
    val displayName: String,
    val avatarUrl: String?,
    val weeklyWords: Int,
    val role: String,
    val joinedAt: String
) {
    /**
     * Any role other than owner or admin, including unexpected values, maps to member.
     */
    val roleLabel: String
        get() = when (role) {
            "owner" -> "owner"
            "admin" -> "admin"
            else -> "member"
        }
}
