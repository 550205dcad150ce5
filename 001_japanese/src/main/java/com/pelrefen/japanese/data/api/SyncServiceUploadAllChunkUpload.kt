/*
 * Uploads one chunk of daily word records in a sync request whose first two lists are empty,
 * authorized with the Bearer token.
 */
package com.pelrefen.japanese.data.api

private class SyncServiceUploadAllChunkUpload(
    private val syncService: SyncService,
    private val token: String,
    private val chunk: List<DailyWordSync>,
) {
    suspend operator fun invoke() {
        syncService.apiService.syncUpload(
            "Bearer $token",
            SyncUploadRequest(emptyList(), emptyList(), chunk),
        )
    }
}
