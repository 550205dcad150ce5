/*
 * Requests intervention sync data from the API with a Bearer token and the given cursor, passing
 * null as the second argument.
 */
package com.pelrefen.japanese.data.api

private class SyncServiceDownloadInterventionsResponse(
    private val syncService: SyncService,
    private val token: String,
    private val cursor: Long,
) {
    suspend operator fun invoke(): InterventionSyncResponse {
        return syncService.apiService.syncInterventionsDownload(
            "Bearer $token",
            null,
            cursor,
        )
    }
}
