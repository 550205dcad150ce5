/*
 * Implements WritingSource as a singleton that forwards each writing call to ExamApi, running
 * every request inside shadowCall; submit packs the text and title into a WritingSubmitRequest.
 */
package com.pelrefen.japanese.data.exam

import com.pelrefen.japanese.data.listen.shadowCall

object WritingRepository : WritingSource {
    /**
     * This is a getter rather than a stored value, so each call reads ExamApiClient.api afresh.
     */
    private val api: ExamApi get() = ExamApiClient.api

    override suspend fun status(): WritingStatus = shadowCall { api.writingStatus() }

    override suspend fun submit(text: String, title: String): WritingSubmission =
        shadowCall { api.writingSubmit(WritingSubmitRequest(text, title)) }

    override suspend fun history(page: Int): WritingHistoryPage =
        shadowCall { api.writingHistory(page) }

    override suspend fun detail(id: Int): WritingSubmission =
        shadowCall { api.writingDetail(id) }

    override suspend fun export(id: Int): WritingExport =
        shadowCall { api.writingExport(id) }

    override suspend fun delete(id: Int) {
        shadowCall { api.writingDelete(id) }
    }
}
