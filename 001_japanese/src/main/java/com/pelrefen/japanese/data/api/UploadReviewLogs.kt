/*
 * Uploads review log entries, prefixing the raw token with Bearer.
 */
package com.pelrefen.japanese.data.api

suspend fun SyncService.uploadReviewLogs(token: String, entries: List<ReviewLogSync>) {
    apiService.syncReviewLog("Bearer $token", ReviewLogUploadRequest(entries))
}
