/*
 * Fetches the full sync download from the API, sending the token as a Bearer authorization value.
 */
package com.pelrefen.japanese.data.api

private class SyncServiceDownloadAndMergeResponse(
    private val syncService: SyncService,
    private val token: String,
) {
    suspend operator fun invoke(): SyncDownloadResponse {
        return syncService.apiService.syncDownload("Bearer $token")
    }
}
