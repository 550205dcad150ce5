/*
 * Declares the suspend operations for writing practice: status, submitting text, paged history,
 * and fetching, exporting or deleting one submission by id.
 */
package com.pelrefen.japanese.data.exam

interface WritingSource {
    suspend fun status(): WritingStatus
    suspend fun submit(text: String, title: String): WritingSubmission
    suspend fun history(page: Int): WritingHistoryPage
    suspend fun detail(id: Int): WritingSubmission
    suspend fun export(id: Int): WritingExport
    suspend fun delete(id: Int)
}
