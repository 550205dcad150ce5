/*
 * Holds one study group's display data, where the description and invite code may be null.
 */
package com.pelrefen.japanese.ui.social

data class StudyGroupUiItem(
    val id: String,
    val name: String,
    val description: String?,
    val creatorId: String,
    val memberCount: Int,
    val maxMembers: Int,
    val isPublic: Boolean,
    val inviteCode: String?,
    val createdAt: String,
)
