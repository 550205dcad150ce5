/*
 * Maps review ratings onto grades 1 to 4 and flags which grades count toward a streak.
 */
package com.pelrefen.japanese.domain.algorithm

import com.pelrefen.japanese.domain.model.ReviewRating

enum class FSRSGrade(val value: Int) {
    AGAIN(1),
    HARD(2),
    GOOD(3),
    EASY(4);

    /**
     * Only GOOD and EASY count; AGAIN and HARD do not.
     */
    val countsAsStreak: Boolean get() = this == GOOD || this == EASY

    companion object {
        /**
         * VAGUE becomes HARD and FAMILIAR becomes GOOD.
         */
        fun from(rating: ReviewRating): FSRSGrade = when (rating) {
            ReviewRating.AGAIN -> AGAIN
            ReviewRating.VAGUE -> HARD
            ReviewRating.FAMILIAR -> GOOD
            ReviewRating.EASY -> EASY
        }
    }
}
