/*
 * Holds optional details of one answered review, with each field defaulted so callers fill in only
 * what they know.
 */
package com.pelrefen.japanese.domain.model

import java.time.Instant

data class ReviewContext(
    val surface: ReviewSurface = ReviewSurface.APP,
    val questionType: ReviewQuestionType = ReviewQuestionType.UNKNOWN,
    val sessionId: String? = null,
    val latencyMs: Int? = null,
    val hintUsed: Boolean = false,
    val userAnswer: String? = null,
    val correctAnswer: String? = null,
    val verdict: ReviewVerdict? = null,
    val promptRef: String? = null,
    val experimentId: String? = null,
    val variant: String? = null,
    val errorType: ErrorType? = null,
    val confusableWordId: Long? = null,
    val dimension: MemoryDimension? = null,
    val answeredAt: Instant? = null,
) {
    /**
     * An explicit verdict wins; otherwise the rating decides: AGAIN gives WRONG, VAGUE gives
     * PARTIAL, and FAMILIAR or EASY give CORRECT, so SYNONYM and TRIAGE never come from this
     * derivation.
     */
    fun resolvedVerdict(rating: ReviewRating): ReviewVerdict =
        verdict ?: when (rating) {
            ReviewRating.AGAIN -> ReviewVerdict.WRONG
            ReviewRating.VAGUE -> ReviewVerdict.PARTIAL
            else -> ReviewVerdict.CORRECT
        }
}
