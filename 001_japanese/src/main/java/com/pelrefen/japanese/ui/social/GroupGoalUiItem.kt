/*
 * Holds a group word goal and works out how much of it is done.
 */
package com.pelrefen.japanese.ui.social

import kotlin.ranges.coerceIn

data class GroupGoalUiItem(
    val targetWords: Int,
    val currentWords: Int,
    val weekStart: String?
) {
    /**
     * Clamped to 0..1, so 30 of 20 gives 1; a target of zero or less gives 0.
     */
    val progress: Float
        get() = if (targetWords <= 0) 0f else (currentWords.toFloat() / targetWords).coerceIn(0f, 1f)

    val isSet: Boolean
        get() = targetWords > 0
}
