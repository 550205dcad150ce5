/*
 * Keeps error-intervention rows in step between the local database and a server, using a sync
 * token fetched on each call. Upload sends one chunk of pending rows and then marks each row
 * against the version it sent. Download fetches rows changed since a stored cursor and upserts any
 * that are new or newer than the local copy, then saves the server's cursor. syncInterventions
 * runs upload before download. Session checks sit between each network result and the writes that
 * depend on it.
 */
package com.pelrefen.japanese.data.api

import com.pelrefen.japanese.data.db.AppDatabase
import com.pelrefen.japanese.data.db.entity.ErrorIntervention
import com.pelrefen.japanese.platform.KeyValueStore
import com.pelrefen.japanese.service.AuthService
import java.time.OffsetDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * chunkSize caps how many pending rows one upload sends. When prefs is null, every download starts
 * from cursor 0 and no cursor is ever stored.
 */
class SyncService(
    private val db: AppDatabase,
    private val authService: AuthService,
    private val prefs: KeyValueStore?,
    private val chunkSize: Int,
) {

    // ── Error interventions: mutable snapshots, high-water cursor ────────────

    suspend fun syncInterventions() {
        if (!maySync()) return
        // Best-effort per side: an upload failure must not block download.
        try { uploadInterventions() } catch (_: Throwable) { }
        try { downloadInterventions() } catch (_: Throwable) { }
    }

    /**
     * A single call uploads at most chunkSize rows, so any remaining backlog is sent by later
     * calls.
     */
    suspend fun uploadInterventions() {
        if (!maySync()) return
        val token = authService.ownedSyncToken() ?: return
        withContext(Dispatchers.IO) {
            // Captured before the fetch: the watermark below is this time, not
            // the clock after the server call, so a row edited in between is
            // never silently marked as uploaded.
            val uploadStarted = OffsetDateTime.now().toString()
            val dao = db.errorInterventionDao()
            val pending = dao.pendingForSync(chunkSize)
            // With nothing pending, the method returns before any network call or session check.
            if (pending.isEmpty()) return@withContext

            val items = pending.map {
                InterventionSync(
                    it.uuid, it.wordId, it.confusableWordId, it.errorType,
                    it.dueDate, it.status, it.attempts, it.createdAt,
                    it.resolvedAt, it.updatedAt,
                )
            }
            // If this call throws, no row is marked as synced, so the same rows stay pending for
            // the next attempt.
            syncCall<OkResponse>(token) { uploadRequest(authService, token, items) }
            // The session must still be the one the upload ran under.
            checkSession(token)

            // Each row is marked against the snapshot version that was uploaded.
            pending.forEach {
                dao.markSnapshotSynced(it.uuid, it.updatedAt, uploadStarted)
            }
        }
    }

    suspend fun downloadInterventions() {
        if (!maySync()) return
        val token = authService.ownedSyncToken() ?: return
        withContext(Dispatchers.IO) {
            // A missing key or a null prefs gives 0, which asks the server for everything.
            val since = prefs?.getLong("sync_interventions_cursor", 0L) ?: 0L
            val response = syncCall<InterventionSyncResponse>(token) { downloadRequest(authService, token, since) }

            val dao = db.errorInterventionDao()
            val nowIso = OffsetDateTime.now().toString()
            // A null items list counts as empty, but a returned cursor is still saved below.
            for (remote in response.items ?: emptyList()) {
                val local = dao.byUuid(remote.uuid)
                // A uuid with no local row is always inserted. An existing row is replaced only
                // when the remote timestamp is newer.
                if (local != null && !isRemoteNewer(remote.updated_at, local.updatedAt)) continue
                // [byUuid] suspends (query dispatch), so a session switch can
                // happen between reading [local] and this write. Re-check so a
                // snapshot fetched under the old account is never merged into
                // (and watermarked as synced for) the new account's rows.
                checkSession(token)
                // Every row upserted in this pass gets the same nowIso, taken once before the
                // loop.
                dao.upsert(ErrorIntervention(
                    remote.uuid, remote.word_id, remote.confusable_word_id,
                    remote.error_type, remote.due_date, remote.status,
                    remote.attempts, remote.created_at, remote.resolved_at,
                    remote.updated_at,
                    nowIso,
                ))
            }
            // Before committing the cursor: it must not advance across a
            // session that has already switched.
            checkSession(token)
            // A null cursor leaves the stored value alone, so the next download repeats from the
            // same since.
            response.cursor?.let { prefs?.edit()?.putLong("sync_interventions_cursor", it)?.apply() }
        }
    }
}
