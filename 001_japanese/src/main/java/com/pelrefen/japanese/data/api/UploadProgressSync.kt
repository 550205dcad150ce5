/*
 * Sends word progress with a bearer token; daily stats go empty.
 */
package com.pelrefen.japanese.data.api

suspend fun SyncService.uploadProgressSync(
    token: String,
    progressSync: List<WordProgressSync>,
) {
    apiService.syncUpload("Bearer $token", SyncUploadRequest(progressSync, emptyList()))
}
