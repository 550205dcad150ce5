/*
 * Carries the target word count to set for a group goal.
 */
package com.pelrefen.japanese.data.api

data class GroupGoalRequest(
    val target_words: Int
)
