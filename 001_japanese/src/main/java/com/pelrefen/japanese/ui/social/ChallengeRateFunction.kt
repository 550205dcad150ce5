/*
 * Exposes ChallengePlayViewModel.rate as a (ReviewRating) -> Unit that forwards each rating
 * unchanged to the view model.
 */
package com.pelrefen.japanese.ui.social

import com.pelrefen.japanese.domain.model.ReviewRating

private class ChallengeRateFunction(
    private val receiver: ChallengePlayViewModel
) : (ReviewRating) -> Unit {
    override fun invoke(rating: ReviewRating) {
        receiver.rate(rating)
    }
}
