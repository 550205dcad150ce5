/*
 * Describes one member's weekly word count; every field may be null.
 */
package com.pelrefen.japanese.data.api

data class GroupGoalMemberResponse(
    val user_id: String?,
    val display_name: String?,
    val weekly_words: Int?
)
