/*
 * Declares the suspend operations for listing, looking up and searching grammar points and for
 * spaced-repetition overview, queue, review and rating; every result is non-null. The rate
 * overload that takes an evaluation is a default method: it only decides whether to keep the
 * picked choice, then delegates to the basic rate, so an implementation needs to supply only the
 * basic form.
 */
package com.pelrefen.japanese.data.exam

interface GrammarSource {

    suspend fun list(
        level: String?,
        page: Int,
        perPage: Int
    ): GrammarListPage

    suspend fun detail(id: Int): GrammarPoint

    suspend fun search(
        query: String,
        limit: Int
    ): List<GrammarPoint>

    suspend fun srsOverview(): GrammarSrsOverview

    suspend fun srsQueue(
        level: String?,
        limit: Int
    ): List<GrammarCard>

    suspend fun srsReview(
        level: String?,
        limit: Int
    ): List<GrammarCard>

    suspend fun rate(
        grammarId: Int,
        rating: GrammarRating,
        usedHint: Boolean = false,
        pickedChoiceId: Int? = null
    ): GrammarRateResult

    suspend fun rate(
        grammarId: Int,
        rating: GrammarRating,
        usedHint: Boolean,
        pickedChoiceId: Int?,
        evaluation: GrammarAnswerEvaluation?
    ): GrammarRateResult? {
        // The picked choice is only sent when the answer was not judged correct.
        val shouldAttachPickedChoice = evaluation?.isCorrect != true
        // Example: a null evaluation, or isCorrect false or null, forwards pickedChoiceId; only
        // isCorrect true replaces it with null.
        return rate(
            grammarId = grammarId,
            rating = rating,
            usedHint = usedHint,
            pickedChoiceId = if (shouldAttachPickedChoice) pickedChoiceId else null
        )
    }
}
