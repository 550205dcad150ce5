/*
 * Group goal progress; every wire field, including the member list, may be null.
 */
package com.pelrefen.japanese.data.api

data class GroupGoalResponse(
    val target_words: Int?,
    val current_words: Int?,
    val week_start: String?,
    val members: List<GroupGoalMemberResponse>?
) {
    /**
     * A null target reads as 0, so callers never see null here.
     */
    val targetWords: Int get() = target_words ?: 0
    /**
     * Likewise, a missing current_words becomes 0.
     */
    val currentWords: Int get() = current_words ?: 0
}
