/*
 * Serves the ask feature's status, submission, paged history and deletion by passing each call to
 * ExamApiClient's api through shadowCall, caching nothing.
 */
package com.pelrefen.japanese.data.exam

import com.pelrefen.japanese.data.listen.shadowCall

/**
 * 「问一问」数据源。不做缓存，每次请求都经 shadowCall 直连接口。
 */
object AskRepository : AskSource {
    /**
     * As a getter, this reads ExamApiClient.api afresh on every call instead of keeping one
     * instance.
     */
    private val api get() = ExamApiClient.api

    override suspend fun status(): AskStatus = shadowCall { api.askStatus() }

    override suspend fun submit(text: String, images: List<String>): AskAnswer =
        shadowCall { api.askSubmit(AskSubmitRequest(text, images)) }

    override suspend fun history(page: Int): AskHistoryPage = shadowCall { api.askHistory(page) }

    override suspend fun delete(conversationId: String) {
        shadowCall { api.askDelete(conversationId) }
    }
}
