/*
 * Holds one group record; the camelCase properties below are read-only aliases of the snake_case
 * constructor fields.
 */
package com.pelrefen.japanese.data.api

data class GroupResponse(
    val id: String,
    val name: String,
    val description: String?,
    val creator_id: String,
    val member_count: Int,
    val max_members: Int,
    val is_public: Boolean,
    val invite_code: String?,
    val created_at: String
) {
    val creatorId: String get() = creator_id
    val memberCount: Int get() = member_count
    val maxMembers: Int get() = max_members
    val isPublic: Boolean get() = is_public
    /**
     * inviteCode passes invite_code through unchanged, so it may be null; createdAt is likewise
     * returned as a string.
     */
    val inviteCode: String? get() = invite_code
    val createdAt: String get() = created_at
}
