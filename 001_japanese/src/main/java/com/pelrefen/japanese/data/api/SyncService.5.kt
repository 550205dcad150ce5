/*
 * Sends locally logged exposures to the API in chunks, stamping each sent chunk with the current
 * time, and runs the word-list upload and download behind a maySync check.
 */
package com.pelrefen.japanese.data.api

import com.pelrefen.japanese.data.db.AppDatabase
import java.time.OffsetDateTime

class SyncService(
    private val db: AppDatabase,
    private val apiService: ApiService,
    private val chunkSize: Int
) {
    // Uploads up to 1000 pending exposures in chunks and marks each chunk as synced once it has been sent.
    private suspend fun uploadExposures(token: String) {
        val dao = db.exposureLogDao()
        val pending = dao.pending(1000)
        if (pending.isEmpty()) return
        // chunked needs a positive chunkSize; with 300, 1000 rows go out as chunks of 300, 300,
        // 300 and 100.
        pending.chunked(chunkSize).forEach { chunk ->
            val items = chunk.map {
                ExposureSync(
                    uuid = it.uuid,
                    experiment_id = it.experimentId,
                    variant = it.variant,
                    occurred_at = it.occurredAt,
                    context = it.context
                )
            }
            syncCall(token) { apiService.syncExposures("Bearer $token", ExposureSyncRequest(items)) }
            checkSession(token)
            // Reached only when syncCall and checkSession return, so a throw leaves this chunk and
            // later ones pending.
            dao.markSynced(chunk.map { it.uuid }, OffsetDateTime.now().toString())
        }
    }

    // A failed upload does not stop the download; failures of either step are ignored.
    suspend fun syncWordLists() {
        if (!maySync()) return
        runCatching { uploadWordLists() }
        runCatching { downloadWordLists() }
    }
}
