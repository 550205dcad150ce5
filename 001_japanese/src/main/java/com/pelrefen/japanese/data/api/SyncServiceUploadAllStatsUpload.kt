/*
 * Uploads daily statistics in a single sync request, with an empty list in the first slot and the
 * token sent as Bearer authorization.
 */
package com.pelrefen.japanese.data.api

private class SyncServiceUploadAllStatsUpload(
    private val syncService: SyncService,
    private val token: String,
    private val statsSync: List<DailyStatsSync>,
) {
    suspend operator fun invoke() {
        syncService.apiService.syncUpload(
            "Bearer $token",
            SyncUploadRequest(emptyList(), statsSync),
        )
    }
}
