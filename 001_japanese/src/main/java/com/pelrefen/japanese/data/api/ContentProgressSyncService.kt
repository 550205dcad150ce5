/*
 * Synchronizes phrase and grammar learning progress between the local Room database and the remote
 * API for the signed-in account. sync checks the server's content protocol, uploads snapshots of
 * local progress in chunks, pushes pending review logs until none remain, then downloads cloud
 * progress and passes it to merge. Almost every network and database step is bracketed by
 * isCurrentSession, so a change of token, user or stored owner stops the run with an exception.
 * merge applies only cloud rows whose revision is higher than the local one, inside a single
 * immediate write transaction.
 */
package com.pelrefen.japanese.data.api

import androidx.room.Transactor
import androidx.room.useWriterConnection

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.pelrefen.japanese.data.db.AppDatabase
import com.pelrefen.japanese.data.db.entity.GuestGrammarProgress
import com.pelrefen.japanese.data.db.entity.GuestPhraseProgress
import com.pelrefen.japanese.data.db.entity.MemoryUnit
import com.pelrefen.japanese.data.db.entity.ReviewLogEntry
import com.pelrefen.japanese.platform.KeyValueStore
import com.pelrefen.japanese.service.AuthService

import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.util.UUID

class ContentProgressSyncService(
    private val db: AppDatabase,
    private val api: ApiService,
    private val auth: AuthService? = null,
    private val prefs: KeyValueStore? = null,
) {
    /**
     * Snake-case naming makes entity fields serialize under keys such as phrase_id and created_at,
     * which snapshot and merge remove or add by exactly those names.
     */
    private val gson = GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()

    companion object {
        // True only for a non-blank userId equal to owner; owner null with userId "u1" gives
        // false, and a blank userId gives false even when owner matches.
        fun canSync(owner: String?, userId: String?): Boolean =
            !userId.isNullOrBlank() && owner == userId
    }

    /**
     * userId is read once here, so the later checks notice if another account signs in partway
     * through; each failed check throws IllegalStateException.
     */
    suspend fun sync(token: String) {
        val userId = auth?.currentUserId
        check(isCurrentSession(token, userId)) { "Local learning data belongs to a different account" }
        val bearer = "Bearer $token"
        val cap = api.contentCapabilities(bearer)
        // Any protocol other than 1 ends the run without uploading or downloading anything.
        if (cap.protocol != 1) return
        check(isCurrentSession(token, userId))
        // Upload local progress in chunks of 500.
        val dao = db.scenePhraseDao()
        // Phrase rows always go up as the production dimension and grammar rows as recognition,
        // the same pairs merge accepts back.
        val local = buildList {
            dao.all().forEach { add(snapshot("phrase", it.phraseId, "production", it)) }
            dao.allGrammar().forEach { add(snapshot("grammar", it.grammarId, "recognition", it)) }
        }
        // For example, 1,201 rows become chunks of 500, 500 and 201, so there are three uploads,
        // each with an empty review-log list.
        local.chunked(500).forEach {
            check(isCurrentSession(token, userId))
            api.uploadContentState(bearer, ContentProgressUpload(it, emptyList()))
            check(isCurrentSession(token, userId))
        }

        // Upload pending review logs in batches before downloading the cloud state.
        while (true) {
            check(isCurrentSession(token, userId))
            // The loop stops only when pendingContent returns nothing, so it ends only if
            // markSynced drops the uploaded logs from that query; logs are marked only after their
            // upload call returns.
            val pending = db.reviewLogDao().pendingContent(500)
            if (pending.isEmpty()) break
            check(isCurrentSession(token, userId))
            api.uploadContentState(bearer, ContentProgressUpload(emptyList(), pending.map { it.toSync() }))
            check(isCurrentSession(token, userId))
            db.reviewLogDao().markSynced(pending.map { it.uuid }, OffsetDateTime.now().toString())
        }
        val download = api.downloadContentState(bearer)
        check(isCurrentSession(token, userId))
        merge(download.progress) { isCurrentSession(token, userId) }
    }

    /**
     * The id and synced_at keys are dropped because the id travels as content_id; absent or
     * JSON-null timestamps are left untouched.
     */
    private fun snapshot(ct: String, id: Long, dim: String, value: Any): ContentProgressSync {
        val state = gson.toJsonTree(value).asJsonObject
        state.remove("phrase_id"); state.remove("grammar_id"); state.remove("synced_at")
        // Convert local timestamps to the server format.
        for (k in listOf("created_at", "updated_at", "last_reviewed_at", "next_review_at")) {
            val v = state.get(k)?.takeUnless { it.isJsonNull }?.asString
            if (v != null) state.addProperty(k, SyncService.toServerTime(v))
        }
        return ContentProgressSync(ct, id, dim, state)
    }

    /**
     * The default isCurrent always passes, so callers without a session can merge directly.
     */
    suspend fun merge(
        progress: List<ContentProgressSync>,
        isCurrent: () -> Boolean = { true },
    ) {
        // Only cloud rows with a higher revision than the local memory unit are applied.
        db.useWriterConnection { wc ->
            wc.withTransaction(Transactor.SQLiteTransactionType.IMMEDIATE) {
                // An exception anywhere in the loop leaves withTransaction, and Room rolls back
                // every row already written in this pass.
                for (p in progress) {
                    check(isCurrent()) { "Account changed during content merge" }
                    val supported = (p.content_type == "phrase" && p.dimension == "production") ||
                        (p.content_type == "grammar" && p.dimension == "recognition")
                    if (!supported) continue
                    // Content with pending local reviews keeps its local state.
                    if (db.reviewLogDao().pendingCount(p.content_type, p.content_id) > 0) continue
                    // With no memory_units row the revision stays 0, so any positive cloud
                    // revision applies; local 3 against cloud 3 is skipped, cloud 4 is applied.
                    var localRevision = 0
                    wc.usePrepared(
                        "SELECT revision FROM memory_units WHERE content_type=? AND content_id=? AND dimension=?"
                    ) { st ->
                        st.bindText(1, p.content_type); st.bindLong(2, p.content_id); st.bindText(3, p.dimension)
                        if (st.step()) localRevision = st.getLong(0).toInt()
                    }
                    if (p.revision <= localRevision) continue

                    // The copy keeps the caller's progress objects unchanged while timestamps are
                    // converted.
                    val state = p.state.deepCopy().apply {
                        // Convert server timestamps to the local format.
                        listOf("created_at", "updated_at", "last_reviewed_at", "next_review_at")
                            .forEach { key ->
                                get(key)?.takeUnless { it.isJsonNull }?.asString?.let {
                                    addProperty(key, SyncService.fromServerTime(it))
                                }
                            }
                    }
                    // Validate the status and the mandatory timestamps before parsing the entity.
                    require(state["status"]?.asString in listOf("new","learning","fuzzy","mastered","expert"))
                    require(state["created_at"]?.isJsonNull == false && state["updated_at"]?.isJsonNull == false)
                    state.addProperty("synced_at", LocalDateTime.now().toString())
                    // The id key removed by snapshot is restored under the name that matches the
                    // entity type being parsed.
                    if (p.content_type == "phrase") {
                        state.addProperty("phrase_id", p.content_id)
                        db.scenePhraseDao().upsert(gson.fromJson(state, GuestPhraseProgress::class.java))
                    } else {
                        state.addProperty("grammar_id", p.content_id)
                        db.grammarDao().upsertProgress(gson.fromJson(state, GuestGrammarProgress::class.java))
                    }
                    // Register the memory unit, then store the cloud revision on it.
                    db.reviewLogDao().insertUnit(
                        MemoryUnit(UUID.randomUUID().toString(), p.content_type,
                        p.content_id, p.dimension, createdAt = LocalDateTime.now().toString()))
                    // The cloud revision is written to the unit row whether insertUnit created it
                    // or it already existed, so the next merge compares against this value.
                    wc.usePrepared("UPDATE memory_units SET revision=? WHERE content_type=? AND content_id=? AND dimension=?") { st2 ->
                        st2.bindLong(1, p.revision.toLong());
                        st2.bindText(2, p.content_type); st2.bindLong(3, p.content_id); st2.bindText(4, p.dimension); st2.step()
                    }
                }
                // Check the account once more after all rows are merged.
                check(isCurrent()) { "Account changed during content merge" }
            }
        }
    }

    /**
     * Arguments are positional, so their order must match the ReviewLogSync constructor exactly.
     */
    private fun ReviewLogEntry.toSync() = ReviewLogSync(uuid, deviceId, platform, clientSeq,
        memoryUnitId, contentId, dimension, sessionId, clientOccurredAt, questionType, promptRef,
        userAnswer, correctAnswer, verdict, rawRating, normalizedRating, surface, latencyMs,
        hintUsed, stateBefore, stateAfter, appVersion, schedulerVersion, gradingVersion,
        experimentId, variant, errorType, contentType, schedulerApplied)

    /**
     * Without auth, accessToken is null and never equals the non-null token, so every check fails.
     */
    private fun isCurrentSession(token: String, userId: String?): Boolean =
        auth?.accessToken == token && auth?.currentUserId == userId && canSync(prefs?.getString("content_progress_owner", null), userId)
}
