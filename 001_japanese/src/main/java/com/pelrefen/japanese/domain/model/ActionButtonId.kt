/*
 * Identifies the buttons shown in review, where only the four rating buttons carry a ReviewRating.
 */
package com.pelrefen.japanese.domain.model

enum class ActionButtonId(val rawValue: String, val label: String, val isRating: Boolean) {
    RATING_AGAIN("ratingAgain", "不认识", true),
    RATING_VAGUE("ratingVague", "陌生", true),
    RATING_FAMILIAR("ratingFamiliar", "熟悉", true),
    RATING_EASY("ratingEasy", "掌握", true),
    FAVORITE("favorite", "收藏", false),
    NOTE("note", "笔记", false);

    /**
     * getRating returns null exactly for the constants whose isRating is false, so either can be
     * used to tell ratings apart.
     */
    fun getRating(): ReviewRating? {
        return when (this) {
            RATING_AGAIN -> ReviewRating.AGAIN
            RATING_VAGUE -> ReviewRating.VAGUE
            RATING_FAMILIAR -> ReviewRating.FAMILIAR
            RATING_EASY -> ReviewRating.EASY
            else -> null
        }
    }
}
