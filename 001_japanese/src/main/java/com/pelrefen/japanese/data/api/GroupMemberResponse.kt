/*
 * Holds one group member record whose constructor fields keep snake_case names; the camelCase
 * properties below only read those fields back.
 */
package com.pelrefen.japanese.data.api

data class GroupMemberResponse(
    val id: String,
    val group_id: String,
    val user_id: String,
    val display_name: String,
    val avatar_url: String?,
    val weekly_words: Int,
    val role: String,
    val joined_at: String
) {
    /**
     * Each getter returns its field unchanged and stores nothing; avatarUrl stays nullable like
     * avatar_url.
     */
    val groupId: String get() = group_id
    val userId: String get() = user_id
    val displayName: String get() = display_name
    val avatarUrl: String? get() = avatar_url
    val weeklyWords: Int get() = weekly_words
    val joinedAt: String get() = joined_at
}
