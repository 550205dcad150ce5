/*
 * Requests word-list sync data from the API with a Bearer token and the given cursor, passing null
 * as the middle argument.
 */
package com.pelrefen.japanese.data.api

private class SyncServiceDownloadWordListsResponse(
    private val syncService: SyncService,
    private val token: String,
    private val cursor: Long,
) {
    suspend operator fun invoke(): WordListSyncDownloadResponse {
        return syncService.apiService.syncWordListsDownload(
            "Bearer $token",
            null,
            cursor,
        )
    }
}
