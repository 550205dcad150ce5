/*
 * Implements GrammarSource by forwarding each call to the shared exam API. Catalog calls (list,
 * detail, search) go through shadowPlainCall, and spaced-repetition calls go through shadowCall.
 * Empty level strings are sent as null, and a missing result list becomes an empty list.
 */
package com.pelrefen.japanese.data.exam

import com.pelrefen.japanese.data.listen.shadowCall
import com.pelrefen.japanese.data.listen.shadowPlainCall

/** 语法 API 实现 */
object GrammarRepository : GrammarSource {
    /**
     * This is a getter, so every call reads ExamApiClient.api again instead of keeping the value
     * from when the object was first used.
     */
    private val api: ExamApi get() = ExamApiClient.api

    override suspend fun list(level: String?, page: Int, perPage: Int): GrammarListPage =
        shadowPlainCall { api.grammarList(level?.takeIf { it.isNotEmpty() }, page, perPage) }

    override suspend fun detail(id: Int): GrammarPoint =
        shadowPlainCall { api.grammarDetail(id) }

    override suspend fun search(query: String, limit: Int): List<GrammarPoint> =
        shadowPlainCall { api.grammarSearch(query, limit) }.results ?: emptyList()

    override suspend fun srsOverview(): GrammarSrsOverview =
        shadowCall { api.grammarSrsOverview() }

    override suspend fun srsQueue(level: String?, limit: Int): List<GrammarCard> =
        shadowCall { api.grammarSrsQueue(level?.takeIf { it.isNotEmpty() }, limit) }
            .cards ?: emptyList()

    override suspend fun srsReview(level: String?, limit: Int): List<GrammarCard> =
        shadowCall { api.grammarSrsReview(level?.takeIf { it.isNotEmpty() }, limit) }
            .cards ?: emptyList()

    /**
     * The request carries rating.raw rather than the enum, and pickedChoiceId may be null.
     */
    override suspend fun rate(grammarId: Int, rating: GrammarRating, usedHint: Boolean, pickedChoiceId: Int?): GrammarRateResult =
        shadowCall {
            api.grammarSrsRate(
                GrammarRateRequest(
                    grammarId,
                    rating.raw,
                    usedHint,
                    pickedChoiceId,
                ),
            )
        }
}
