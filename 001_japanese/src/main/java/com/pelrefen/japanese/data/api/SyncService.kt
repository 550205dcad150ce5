/*
 * Syncs the local database with the remote API, but only for the account that owns the local data.
 * fullSync checks that ownership and an access token, then, while holding a mutex, runs uploadAll,
 * downloadAndMerge, syncWordLists and syncInterventions in that order, and returns any failure as
 * a Result. syncCall wraps a request so that a change of the owning token aborts the sync.
 * The word-list and intervention downloads keep their Long cursors in prefs under the KEY_* names.
 */
package com.pelrefen.japanese.data.api

import androidx.room.Transactor
import androidx.room.useWriterConnection
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.AppDatabase
import com.pelrefen.japanese.data.db.entity.ErrorIntervention
import com.pelrefen.japanese.data.db.entity.GuestDailyStats
import com.pelrefen.japanese.data.db.entity.GuestWordProgress
import com.pelrefen.japanese.data.db.entity.WordList
import com.pelrefen.japanese.data.db.entity.WordListItem
import com.pelrefen.japanese.data.repository.DailyWordsStore
import com.pelrefen.japanese.data.repository.MetricsStore
import com.pelrefen.japanese.data.repository.SyncMergeStore
import com.pelrefen.japanese.platform.AppLog
import com.pelrefen.japanese.platform.KeyValueStore
import com.pelrefen.japanese.service.AuthService
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import java.util.logging.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * chunkSize is passed to chunked, which throws IllegalArgumentException unless it is positive.
 * prefs may be null and is only forwarded to ContentProgressSyncService.
 * When prefs is null, no cursor is ever read or stored, so every download starts from 0.
 * chunkSize caps how many pending rows one upload sends.
 */
class SyncService(
    private val db: AppDatabase,
    private val apiService: ApiService,
    private val authService: AuthService,
    private val prefs: KeyValueStore? = null,
    private val readDailyWords: suspend () -> List<DailyWordSync> = { loadDailyWordSyncs(db) },
) {
    // Batch size for sync payloads
    private val chunkSize = 500
    // Stops two fullSync runs on this instance from overlapping.
    private val syncMutex = Mutex()
    private val metricsStore = MetricsStore(db)
    private val mergeStore = SyncMergeStore(db)

    // When no owned sync token exists, this logs a warning and fullSync reports success without
    // syncing.
    private fun maySync(): Boolean {
        val allowed = authService.ownedSyncToken() != null
        if (!allowed) Logger.getLogger("SyncService").warning("Local database belongs to another account; skipping sync")
        return allowed
    }

    // Runs a request only while the sync session still belongs to the given token, before and after the call.
    private suspend fun <T> syncCall(token: String, request: suspend () -> T): T {
        checkSession(token)
        val response = request()
        // The second check stops a response that arrived after an account switch from being used
        // for the new account.
        checkSession(token)
        return response
    }

    private fun checkSession(token: String) {
        // A null owned token also throws, because the token passed in is never null.
        if (authService.ownedSyncToken() != token) throw CancellationException("Sync account changed")
    }

    companion object {
        private val LOCAL: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME

        /**
         * Prefs keys of the Long cursors that the word-list and intervention downloads resume from.
         */
        const val KEY_WORD_LISTS_SINCE = "sync_word_lists_cursor"
        const val KEY_INTERVENTIONS_SINCE = "sync_interventions_cursor"

        /** Local wall time (no Z) -> ISO-8601 offset format for the server. */
        fun toServerTime(local: String?): String? {
            // Blank input comes back unchanged, whereas fromServerTime returns null for it.
            if (local.isNullOrBlank()) return local
            return try {
                LocalDateTime.parse(local, LOCAL)
                    .atZone(ZoneId.systemDefault())
                    .toOffsetDateTime()
                    .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
            } catch (_: Throwable) {
                local  // already server format or unknown — pass through
            }
        }

        /** Server format (with offset or Z) -> local wall time (no Z). */
        fun fromServerTime(remote: String?): String? {
            if (remote.isNullOrBlank()) return null
            val instant = runCatching {
                OffsetDateTime.parse(remote).toInstant()
            }.getOrNull() ?: runCatching {
                // Here an offset-free value is taken as UTC, whereas isRemoteNewer reads such
                // values in the system zone.
                LocalDateTime.parse(remote).toInstant(ZoneOffset.UTC)
            }.getOrNull() ?: return null
            return LocalDateTime.ofInstant(instant, ZoneId.systemDefault()).format(LOCAL)
        }

        /**
         * With remote 3 and local 5, the result is 3 when the cloud is strictly newer and 5
         * otherwise. A remote of -2 on the newer path gives 0.
         */
        internal fun mergedTotalReps(remote: Int?, local: Int, cloudStrictlyNewer: Boolean): Int = when {
            remote == null -> local
            // Cloud is authoritative, including explicit zeros/decreases.
            cloudStrictlyNewer -> remote.coerceAtLeast(0)
            else -> maxOf(local, remote)
        }
    }

    suspend fun fullSync(): Result<Unit> {
        if (!maySync()) return Result.success(Unit)
        val token = authService.accessToken
        // A missing or blank token also returns success, so a caller cannot tell a skipped sync
        // from a finished one.
        if (token.isNullOrBlank()) return Result.success(Unit)
        return syncMutex.withLock {
            // Any exception, including the CancellationException from checkSession, becomes a
            // failed Result, and the steps after the failing one are skipped.
            runCatching {
                uploadAll()
                downloadAndMerge()
                syncWordLists()
                syncInterventions()
            }
        }
    }

    /*
     * Runs the upload steps only when syncing is allowed and a non-blank access token exists, holding
     * a mutex so concurrent callers run the sequence one at a time.
     */

    /**
     * 允许同步且访问令牌存在时，在互斥锁内依次上传全部数据、词单与干预。
     */
    suspend fun uploadLatest(): Result<Unit> {
        // A skipped sync still returns success, so callers cannot tell it apart from a finished
        // upload.
        if (!maySync()) return Result.success(Unit)
        val accessToken = authService.accessToken
        if (accessToken.isNullOrBlank()) return Result.success(Unit)
        // An exception from any step becomes a failure result, and the steps after it do not run.
        return syncMutex.withLock { runCatching { uploadAll(); uploadWordLists(); uploadInterventions() } }
    }

    /*
     * Uploads the device's local learning data to the server in a fixed order: daily stats, daily
     * words, word progress, review logs, content progress, then exposures. uploadAll gates on maySync
     * and an owned sync token, then does every read and call on the IO dispatcher. Each list is split
     * into chunks of chunkSize, and each chunk goes through syncCall with the same bearer token. From
     * review logs onward, each stage is wrapped so its failure does not stop the stages after it.
     */

    // Pushes local daily stats, daily words, word progress, review logs, content progress
    // and exposures to the server in chunks.
    suspend fun uploadAll() {
        // Nothing is read or sent when maySync is false, and a null token likewise ends the upload
        // silently.
        if (!maySync()) return
        val token = authService.ownedSyncToken() ?: return
        withContext(Dispatchers.IO) {
            val allProgress = db.progressDao().getAllSyncProgress()
            val allStats = db.statsDao().getAllDailyStats()
            val allDailyWords = readDailyWords()
            // Grouping by date lets each stat row be compared with the words recorded for that
            // same date.
            val wordsByDate = allDailyWords.groupBy { it.date }
            // If metricsStore.unitRevisions throws, an empty map is used, so every word progress
            // row is sent with revision 0.
            val revisions = runCatching { metricsStore.unitRevisions() }.getOrDefault(emptyMap())

            // For example, 250 stat rows with chunkSize 100 produce three stats uploads of
            // 100, 100 and 50 rows.
            allStats.chunked(chunkSize).forEach { chunk ->
                val syncStats = chunk.map { stat ->
                    val dateWords = wordsByDate[stat.date].orEmpty()
                    // This is true when the day's counters exceed the matching word entries. For
                    // example, wordsLearned 5 against 3 "learned" words for that date means some
                    // detail exists only locally.
                    val hasLocalDetail = stat.wordsLearned > dateWords.count { it.kind == "learned" } ||
                        stat.wordsReviewed > dateWords.count { it.kind == "reviewed" }
                    DailyStatsSync(
                        date = stat.date,
                        checked_in = stat.checkedIn,
                        words_learned = stat.wordsLearned,
                        words_reviewed = stat.wordsReviewed,
                        study_minutes = stat.studyMinutes,
                        word_counts_legacy = hasLocalDetail,
                        grammar_learned = stat.grammarLearned,
                        grammar_reviewed = stat.grammarReviewed,
                        conjugation_reps = stat.conjugationReps,
                    )
                }
                if (syncStats.isNotEmpty()) {
                    val token2 = token
                    syncCall(token2) { uploadAllStatsUpload(token2, syncStats) }
                }
            }

            // Daily words are sent exactly as readDailyWords returns them, without being mapped.
            allDailyWords.chunked(chunkSize).forEach { chunk ->
                val token2 = token
                syncCall(token2) { uploadAllChunkUpload(token2, chunk) }
            }

            allProgress.chunked(chunkSize).forEach { chunk ->
                val syncProgress = chunk.map { progress ->
                    val hasLocalNote = progress.noteUpdatedAt != null
                    WordProgressSync(
                        word_id = progress.wordId,
                        status = progress.status,
                        ease_factor = progress.easeFactor,
                        interval_days = progress.intervalDays,
                        repetitions = progress.repetitions,
                        correct_count = progress.correctCount,
                        incorrect_count = progress.incorrectCount,
                        is_favorite = progress.isFavorite,
                        next_review_at = toServerTime(progress.nextReviewAt),
                        last_reviewed_at = toServerTime(progress.lastReviewedAt),
                        note = if (hasLocalNote) progress.note.orEmpty() else progress.note,
                        note_updated_at = progress.noteUpdatedAt,
                        favorite_updated_at = progress.favoriteUpdatedAt,
                        stability = progress.stability,
                        difficulty = progress.difficulty,
                        last_mode = progress.lastMode,
                        revision = revisions[progress.wordId] ?: 0,
                        state_source = "client",
                        self_assessed = progress.selfAssessed,
                        total_reps = progress.totalReps,
                    )
                }
                val token2 = token
                syncCall(token2) { uploadProgressSync(token2, syncProgress) }
            }

            // 上送本地评分/作答事件流水，每批上送后记 synced_at
            runCatching {
                val logDao = db.reviewLogDao()
                // At most 2000 pending logs are handled per upload. The rest stay pending until a
                // later uploadAll.
                val pending = logDao.pending(2000)
                pending.chunked(chunkSize).forEach { chunk ->
                    val logs = chunk.map { l ->
                        ReviewLogSync(
                            l.uuid, l.deviceId, l.platform, l.clientSeq, l.memoryUnitId,
                            l.contentId, l.dimension, l.sessionId, l.clientOccurredAt,
                            l.questionType, l.promptRef, l.userAnswer, l.correctAnswer,
                            l.verdict, l.rawRating, l.normalizedRating, l.surface,
                            l.latencyMs, l.hintUsed, l.stateBefore, l.stateAfter,
                            l.appVersion, l.schedulerVersion, l.gradingVersion,
                            l.experimentId, l.variant, l.errorType,
                            scheduler_applied = l.schedulerApplied,
                        )
                    }
                    val tk = token
                    syncCall(tk) { uploadReviewLogs(tk, logs) }
                    // 确认会话仍有效后再标记本批已同步
                    checkSession(tk)
                    // Marking happens only after both the send and checkSession return. If either
                    // throws, runCatching ends the loop and this batch and later ones stay
                    // pending. The timestamp is ISO-8601 with the local offset.
                    logDao.markSynced(chunk.map { it.uuid }, OffsetDateTime.now().toString())
                }
            }

            // 同步内容进度；失败时保留本地记录
            try {
                // A new ContentProgressSyncService is built on every upload and reuses the token
                // already obtained.
                ContentProgressSyncService(db, apiService, authService, prefs).sync(token)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that cancelling the coroutine still stops the
                // upload. Any other exception is only logged, and exposures are still uploaded.
                throw e
            } catch (e: Exception) {
                AppLog.w("ContentSync", "保留本地记录：${e.message}")
            }

            // 上送曝光记录
            runCatching { uploadExposures(token) }
        }
    }

    /*
     * Uploads daily statistics in a single sync request, with an empty list in the first slot and the
     * token sent as Bearer authorization.
     */
    private suspend fun uploadAllStatsUpload(token: String, statsSync: List<DailyStatsSync>) {
        apiService.syncUpload(
            "Bearer $token",
            SyncUploadRequest(emptyList(), statsSync),
        )
    }

    /*
     * Uploads one chunk of daily word records in a sync request whose first two lists are empty,
     * authorized with the Bearer token.
     */
    private suspend fun uploadAllChunkUpload(token: String, chunk: List<DailyWordSync>) {
        apiService.syncUpload(
            "Bearer $token",
            SyncUploadRequest(emptyList(), emptyList(), chunk),
        )
    }

    /*
     * Sends word progress with a bearer token; daily stats go empty.
     */
    private suspend fun uploadProgressSync(
        token: String,
        progressSync: List<WordProgressSync>,
    ) {
        apiService.syncUpload("Bearer $token", SyncUploadRequest(progressSync, emptyList()))
    }

    /*
     * Uploads review log entries, prefixing the raw token with Bearer.
     */
    private suspend fun uploadReviewLogs(token: String, entries: List<ReviewLogSync>) {
        apiService.syncReviewLog("Bearer $token", ReviewLogUploadRequest(entries))
    }

    /*
     * Pulls the server's sync snapshot for the owned token and merges it into the local database
     * without discarding local data. downloadAndMerge checks permission and the token, fetches,
     * normalizes legacy times, then merges word progress, daily words and daily stats in that order
     * before refreshing widgets. Stats come last because they read the already merged daily words.
     */

    suspend fun downloadAndMerge() {
        // Nothing to pull when sync is not allowed or no token is owned.
        if (!maySync()) return
        val token = authService.ownedSyncToken() ?: return

        withContext(Dispatchers.IO) {
            val response = syncCall(token) {
                downloadAndMergeResponse(token)
            }
            // Normalize legacy timestamps before merging the remote rows.
            normalizeLegacyTimes(token)
            // If the unit revisions cannot be read, merging continues with an empty map instead of
            // aborting the sync.
            val rev = runCatching { metricsStore.unitRevisions() }.getOrDefault(emptyMap())
            // Captured once, so every row merged in this pass gets the same timestamp.
            val nowIso = OffsetDateTime.now().toString()

            // word_progress — each remote row is merged inside its own writer connection.
            response.word_progress.forEach { remote ->
                db.useWriterConnection { mergeRemoteProgress(it, remote, rev, token, nowIso) }
            }

            // daily_words — add-only union (existing + remote).
            val dailyWords = DailyWordsStore(db)
            checkSession(token)
            val remoteWords = response.daily_words ?: emptyList()
            dailyWords.merge(remoteWords.map { DailyWordsStore.Entry(it.date, it.word_id, it.kind) })
            // Grouping happens after the merge, so each date's list already includes the remote
            // words just added.
            val localWordsByDate = dailyWords.all().groupBy { it.date }

            // daily_stats — merge every day present in the remote stats or the remote daily words.
            val remoteStats = response.daily_stats.associateBy { it.date }
            // Adding to a set removes duplicates. For example, stats dates {d1} plus word dates
            // [d1, d2, d2] gives {d1, d2}, so each day is merged only once.
            val allDates = remoteStats.keys + remoteWords.map { it.date }
            // Dates are merged in ascending order, each in its own writer connection.
            for (date in allDates.sorted()) {
                db.useWriterConnection { downloadAndMergeTransaction(it, token, date, remoteStats, localWordsByDate) }
            }

            // Push merged metrics to home-screen widgets; a failure here is ignored.
            runCatching {
                AppContainer
                    .instance
                    .platform.widgets.refreshFromDatabase()
            }
        }
    }

    /*
     * Fetches the full sync download from the API, sending the token as a Bearer authorization value.
     */
    private suspend fun downloadAndMergeResponse(token: String): SyncDownloadResponse {
        return apiService.syncDownload("Bearer $token")
    }

    /*
     * Runs the per-day merge body inside one IMMEDIATE Room transaction, passing the token, day,
     * remote stats and word-entry union through unchanged.
     */

    /** Per-day transaction used by [SyncService.downloadAndMerge]. */
    private suspend fun downloadAndMergeTransaction(
        tx: Transactor,
        token: String,
        day: String,
        remoteStats: Map<String, DailyStatsSync>,
        union: Map<String, List<DailyWordsStore.Entry>>,
    ) {
        // IMMEDIATE takes the write lock when the transaction begins, so no other writer can get
        // between the row read and the upsert.
        tx.withTransaction(Transactor.SQLiteTransactionType.IMMEDIATE) {
            downloadAndMergeTransactionBody(
                token,
                day,
                remoteStats,
                union,
            )
        }
    }

    /*
     * Merges one day's local statistics row with the server's copy and the combined word-entry list,
     * then writes the result back through the stats DAO. It first calls checkSession with the token,
     * then reads the local row and looks up the remote row and the entries by day. Word counts come
     * from the entry list when it covers both sides' totals. All other counters take the larger of the
     * local and remote values.
     */
    private suspend fun downloadAndMergeTransactionBody(
        token: String,
        day: String,
        remoteStats: Map<String, DailyStatsSync>,
        union: Map<String, List<DailyWordsStore.Entry>>,
    ) {
        checkSession(token)
            val local = db.statsDao().getDailyStats(day)
            val remote = remoteStats[day]
            val learnedEntries = union[day] ?: emptyList()
            val localLearned = learnedEntries.count { it.kind == "learned" }
            val localReviewed = learnedEntries.count { it.kind == "reviewed" }
            val unionTotal = localLearned + localReviewed
            // Each side's total of learned plus reviewed words; a missing row counts as zero.
            val baseSum = (local?.let { it.wordsLearned + it.wordsReviewed } ?: 0)
            val remoteSum = (remote?.let { it.words_learned + it.words_reviewed } ?: 0)
            // The merged word list covers at least as much as either side's counters.
            val unionComplete = unionTotal >= baseSum && unionTotal >= remoteSum

            val merged = (local ?: GuestDailyStats(date = day)).copy(
                checkedIn = (local?.checkedIn == true) ||
                    (remote?.checked_in == true) || (unionTotal > 0),
                wordsLearned = if (unionComplete) {
                    localLearned
                } else {
                    maxOf(localLearned, maxOf(local?.wordsLearned ?: 0, remote?.words_learned ?: 0))
                },
                wordsReviewed = if (unionComplete) {
                    localReviewed
                } else {
                    maxOf(localReviewed, maxOf(local?.wordsReviewed ?: 0, remote?.words_reviewed ?: 0))
                },
                grammarLearned = maxOf(local?.grammarLearned ?: 0, remote?.grammar_learned ?: 0),
                grammarReviewed = maxOf(local?.grammarReviewed ?: 0, remote?.grammar_reviewed ?: 0),
                conjugationReps = maxOf(local?.conjugationReps ?: 0, remote?.conjugation_reps ?: 0),
                studyMinutes = maxOf(local?.studyMinutes ?: 0, remote?.study_minutes ?: 0),
                studySeconds = if (local != null && (remote?.study_minutes ?: 0) <= local.studyMinutes) {
                    local.studySeconds
                } else {
                    maxOf(local?.studySeconds ?: 0, (remote?.study_minutes ?: 0) * 60)
                },
            )
            db.statsDao().upsertDailyStats(merged)
    }

    /*
     * Merges one remote progress record for a word into the local database inside a single write
     * transaction. It compares the remote revision with the known local revision, and the remote
     * last-review time with the local one, to decide whether remote scheduling fields replace local
     * ones. Note and favorite metadata are merged through mergeMetadata in either case. After a
     * remote-wins write, the remote revision is stored in the metrics store so later merges compare
     * against it. The caller supplies the revisions map, the session token and the timestamp for that
     * record.
     */
    private suspend fun mergeRemoteProgress(
        connection: Transactor,
        remote: WordProgressSync,
        revisions: Map<Long, Int>,
        token: String,
        nowIso: String,
    ) {
        // An IMMEDIATE transaction takes the write lock up front, so no other writer can change the
        // row between the read and the upsert.
        connection.withTransaction(Transactor.SQLiteTransactionType.IMMEDIATE) {
            val progressDao = db.progressDao()
            val local = progressDao.getProgress(remote.word_id)
            val remoteRevision = remote.revision
            val localRevision = revisions[remote.word_id] ?: 0
            // A word with no known revision counts as 0, so remote revision 1 is current, while an
            // equal revision is not.
            val remoteCountsCurrent = remoteRevision != null && remoteRevision > localRevision
            val remoteReviewedAt = fromServerTime(remote.last_reviewed_at)
            val localReviewedAt = local?.lastReviewedAt
            // Ties go to remote because the comparison is strict; a word never reviewed locally never
            // blocks remote.
            val remoteNotNewer = localReviewedAt != null && (remoteReviewedAt == null || remoteReviewedAt < localReviewedAt)
            val base = local ?: GuestWordProgress(wordId = remote.word_id)
            val mergedMetadata = base.mergeMetadata(
                note = remote.note,
                noteUpdatedAt = remote.note_updated_at,
                favorite = remote.is_favorite,
                favoriteUpdatedAt = remote.favorite_updated_at,
                acceptLegacy = if (remoteCountsCurrent) local == null else !remoteNotNewer,
            )
            // Remote scheduling wins when its revision is newer or its last review is not older than the local one.
            if (remoteCountsCurrent || !remoteNotNewer) {
                // Clamping keeps bad remote values in range, so an ease of 0.9 becomes 1.3 and
                // negative counts become 0.
                val easeFactor = remote.ease_factor.coerceIn(1.3, 5.0)
                val intervalDays = remote.interval_days.coerceAtLeast(0)
                val repetitions = remote.repetitions.coerceAtLeast(0)
                val correctCount = remote.correct_count.coerceAtLeast(0)
                val incorrectCount = remote.incorrect_count.coerceAtLeast(0)
                val merged = mergedMetadata.copy(
                    status = remote.status,
                    easeFactor = easeFactor,
                    intervalDays = intervalDays,
                    repetitions = repetitions,
                    nextReviewAt = fromServerTime(remote.next_review_at) ?: local?.nextReviewAt,
                    correctCount = correctCount,
                    incorrectCount = incorrectCount,
                    lastReviewedAt = fromServerTime(remote.last_reviewed_at) ?: local?.lastReviewedAt,
                    lastMode = remote.last_mode ?: local?.lastMode,
                    stability = remote.stability ?: local?.stability,
                    difficulty = remote.difficulty ?: local?.difficulty,
                    selfAssessed = remote.self_assessed ?: mergedMetadata.selfAssessed,
                    totalReps = mergedTotalReps(
                        remote = remote.total_reps,
                        local = mergedMetadata.totalReps,
                        cloudStrictlyNewer = remoteReviewedAt?.let { r -> localReviewedAt == null || r > localReviewedAt } ?: (local == null),
                    ).let { maxOf(it, correctCount + incorrectCount) },
                )
                checkSession(token)
                db.progressDao().upsertProgress(merged)
                if (remoteCountsCurrent && remoteRevision != null) {
                    // A failure here is caught, so it neither aborts the transaction nor undoes the
                    // upsert.
                    runCatching {
                        metricsStore.setUnitRevision(remote.word_id, remoteRevision, nowIso)
                    }
                }
            } else {
                checkSession(token)
                // Local scheduling stays; total reps only grow.
                db.progressDao().upsertProgress(
                    mergedMetadata.copy(totalReps = maxOf(mergedMetadata.totalReps, remote.total_reps ?: 0)),
                )
            }
        }
    }

    /*
     * Sends locally logged exposures to the API in chunks, stamping each sent chunk with the current
     * time, and runs the word-list upload and download behind a maySync check.
     */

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

    /*
     * Uploads pending word lists and their items to the server, then records them as synced. The path
     * is: get the token, take one timestamp, read pending lists and items, turn them into sync
     * objects, send the items in chunks, check the session, then mark every touched list with that
     * timestamp.
     */

    /** 上传待同步的词表及其条目。 */
    suspend fun uploadWordLists() {
        // Returns quietly when syncing is not allowed or no owned token is available.
        if (!maySync()) return
        val token = authService.ownedSyncToken() ?: return
        withContext(Dispatchers.IO) {
            // This single timestamp is used both to prepare the sync columns and to mark the lists
            // synced.
            val now = OffsetDateTime.now().toString()
            mergeStore.ensureListSyncColumns(now)
            // Lists with a null or blank uuid are left out, and so are items whose wordId is zero
            // or negative.
            val pendingLists = db.contentMetaDao().listsPendingSync().filter { !it.uuid.isNullOrBlank() }
            val pendingItems = mergeStore.itemsPendingSync().filter { it.second.wordId > 0 }
            if (pendingLists.isEmpty() && pendingItems.isEmpty()) return@withContext
            val listDtos =
                pendingLists.map {
                    WordListSync(
                        uuid = it.uuid ?: "",
                        name = it.name,
                        icon = it.icon,
                        sort_order = it.sortOrder,
                        source = it.source ?: "user",
                        created_at = toServerTime(it.createdAt.ifBlank { null }),
                        updated_at = toServerTime(it.updatedAt),
                        deleted_at = toServerTime(it.deletedAt),
                    )
                }
            val itemDtos =
                pendingItems.map { (listUuid, i) ->
                    WordListItemSync(
                        list_uuid = listUuid,
                        word_id = i.wordId,
                        added_at = toServerTime(i.addedAt.ifBlank { null }),
                        updated_at = toServerTime(i.updatedAt),
                        deleted_at = toServerTime(i.deletedAt),
                    )
                }
            // 没有条目时仍发送一个空分块，以便词表本身也能上传
            val chunks = if (itemDtos.isEmpty()) listOf(emptyList()) else itemDtos.chunked(chunkSize)
            // Every chunk carries the full list set. For example, 250 items with chunkSize 100
            // give three calls, with 100, 100 and 50 items.
            chunks.forEachIndexed { index, chunk ->
                syncCall(token) { uploadWordListChunk(token, index, listDtos, chunk) }
            }
            // Collects list uuids from pending lists and from the parent lists of pending items,
            // each only once.
            val touched = (pendingLists.map { it.uuid ?: "" } + pendingItems.map { it.first }).distinct()
            // Marking happens only after all chunks and this check return, so an exception leaves
            // everything pending.
            checkSession(token)
            mergeStore.markListsSynced(touched, now)
        }
    }

    /*
     * Uploads one chunk of word list items per call.
     */
    private suspend fun uploadWordListChunk(
        token: String,
        index: Int,
        listDtos: List<WordListSync>,
        chunk: List<WordListItemSync>,
    ) {
        // Example: index 2 sends only its chunk, with empty list definitions.
        apiService.syncWordListsUpload(
            "Bearer $token",
            WordListSyncRequest(
                // The list definitions are sent only with the first chunk of items.
                if (index == 0) listDtos else emptyList(),
                chunk,
            ),
        )
    }

    /*
     * Downloads word lists and their items from the server starting at a stored cursor, inserts rows
     * it has never seen, and passes remote changes newer than the local copy to the merge store. Lists
     * are handled before items so each item can resolve its list UUID to a local list id. checkSession
     * is called before every merge update and before the new cursor is saved.
     */

    suspend fun downloadWordLists() {
        if (!maySync()) return
        val token = authService.ownedSyncToken() ?: return

        // All database and network work in this call runs on the IO dispatcher.
        withContext(Dispatchers.IO) {
            val cursor = prefs?.getLong(KEY_WORD_LISTS_SINCE, 0L) ?: 0L
            val data = syncCall(token) { downloadWordListsResponse(token, cursor) }
            // One timestamp per run is used both as syncedAt and as the default for missing remote
            // dates.
            val now = OffsetDateTime.now().toString()
            val wordDao = db.wordDao()
            val metaDao = db.contentMetaDao()

            data.lists.orEmpty().forEach { remote ->
                if (remote.uuid.isBlank()) return@forEach
                val local = metaDao.listByUuid(remote.uuid)
                if (local == null) {
                    // A remote tombstone with no local row is skipped rather than inserted as a
                    // deleted list.
                    if (remote.deleted_at != null) return@forEach
                    wordDao.insertWordList(
                        WordList(
                            name = remote.name,
                            icon = remote.icon,
                            sortOrder = remote.sort_order,
                            createdAt = remote.created_at ?: now,
                            uuid = remote.uuid,
                            updatedAt = remote.updated_at ?: now,
                            deletedAt = null,
                            source = remote.source,
                            syncedAt = now,
                        )
                    )
                } else if (isRemoteNewer(remote.updated_at, local.updatedAt)) {
                    checkSession(token)
                    mergeStore.updateListFromRemote(
                        localId = local.id,
                        name = remote.name,
                        icon = remote.icon,
                        sortOrder = remote.sort_order,
                        updatedAt = remote.updated_at,
                        deletedAt = remote.deleted_at,
                        syncedAt = now,
                    )
                }
            }

            // Caches list UUID to local id so repeated items of one list need a single lookup.
            val listIds = HashMap<String, Long>()
            data.items.orEmpty().forEach { remote ->
                if (remote.word_id <= 0) return@forEach
                val listId = listIds.getOrPut(remote.list_uuid) {
                    // If the list is not found, return@forEach skips the item before getOrPut
                    // stores anything, so that UUID is looked up again for every later item.
                    metaDao.listByUuid(remote.list_uuid)?.id ?: return@forEach
                }
                val local = mergeStore.listItem(listId, remote.word_id)
                if (local == null) {
                    if (remote.deleted_at != null) return@forEach
                    wordDao.insertWordListItem(
                        WordListItem(
                            listId = listId,
                            wordId = remote.word_id,
                            addedAt = remote.added_at ?: now,
                            updatedAt = remote.updated_at ?: now,
                        )
                    )
                } else if (isRemoteNewer(remote.updated_at, local.updatedAt)) {
                    checkSession(token)
                    mergeStore.updateItemFromRemote(local.id, remote.updated_at, remote.deleted_at)
                }
            }

            checkSession(token)
            // The cursor is saved only after every list and item has been handled, so an exception
            // earlier keeps the old cursor and the next run asks from the old position; a null
            // cursor leaves it unchanged.
            data.cursor?.let { prefs?.edit()?.putLong(KEY_WORD_LISTS_SINCE, it)?.apply() }
        }
    }

    /*
     * Requests word-list sync data from the API with a Bearer token and the given cursor, passing null
     * as the middle argument.
     */
    private suspend fun downloadWordListsResponse(token: String, cursor: Long): WordListSyncDownloadResponse {
        return apiService.syncWordListsDownload(
            "Bearer $token",
            null,
            cursor,
        )
    }

    /*
     * Keeps error-intervention rows in step between the local database and a server, using a sync
     * token fetched on each call. Upload sends one chunk of pending rows and then marks each row
     * against the version it sent. Download fetches rows changed since a stored cursor and upserts any
     * that are new or newer than the local copy, then saves the server's cursor. syncInterventions
     * runs upload before download. Session checks sit between each network result and the writes that
     * depend on it.
     */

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
            syncCall<SimpleOkResponse>(token) { uploadInterventions(token, items) }
            // The session must still be the one the upload ran under.
            checkSession(token)

            // Each row is marked against the snapshot version that was uploaded.
            pending.forEach {
                dao.markSnapshotSynced(it.uuid, it.updatedAt, uploadStarted)
            }
        }
    }

    /*
     * Uploads interventions with a bearer token, returning the simple OK response.
     */
    private suspend fun uploadInterventions(token: String, items: List<InterventionSync>): SimpleOkResponse =
        apiService.syncInterventionsUpload("Bearer $token", InterventionSyncRequest(items))

    suspend fun downloadInterventions() {
        if (!maySync()) return
        val token = authService.ownedSyncToken() ?: return
        withContext(Dispatchers.IO) {
            // A missing key or a null prefs gives 0, which asks the server for everything.
            val since = prefs?.getLong(KEY_INTERVENTIONS_SINCE, 0L) ?: 0L
            val response = syncCall<InterventionSyncResponse>(token) { downloadInterventionsResponse(token, since) }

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
            response.cursor?.let { prefs?.edit()?.putLong(KEY_INTERVENTIONS_SINCE, it)?.apply() }
        }
    }

    /*
     * Requests intervention sync data from the API with a Bearer token and the given cursor, passing
     * null as the second argument.
     */
    private suspend fun downloadInterventionsResponse(token: String, cursor: Long): InterventionSyncResponse {
        return apiService.syncInterventionsDownload(
            "Bearer $token",
            null,
            cursor,
        )
    }

    /*
     * Reconciles progress timestamps between the local database and a server. Local rows hold
     * offset-free wall-clock times, while the server uses ISO-8601 times with offsets, and the
     * companion converters translate between the two. normalizeLegacyTimes rewrites stored values that
     * carry an offset, and isRemoteNewer and mergedTotalReps decide which side wins in a merge.
     */

    // Sync helpers that compare remote and local timestamps, normalise legacy
    // progress times and convert between local and server time formats.

    /**
     * Compares instants, not strings; a local value without an offset is read in the system zone.
     * An unparseable remote or local value yields false, and equal instants do not count as newer.
     */
    private fun isRemoteNewer(remoteIso: String?, localIso: String?): Boolean {
        if (remoteIso.isNullOrBlank()) return false
        if (localIso.isNullOrBlank()) return true
        val r = runCatching { OffsetDateTime.parse(remoteIso).toInstant() }.getOrNull()
            ?: return false
        val l = runCatching { OffsetDateTime.parse(localIso).toInstant() }.getOrNull()
            ?: runCatching {
                LocalDateTime.parse(localIso).atZone(ZoneId.systemDefault()).toInstant()
            }.getOrNull()
            ?: return false
        return r > l
    }

    /** Rewrite old ISO/`Z` timestamps to the new naive local format. */
    private suspend fun normalizeLegacyTimes(token: String) {
        // A timestamp needs fixing when it carries a `Z` or an explicit offset.
        fun needsFix(t: String?): Boolean =
            t != null && (t.endsWith("Z") || t.length > 19 && (t.contains('+') || t.lastIndexOf('-') > 10))

        db.progressDao().getAllProgress().forEach { p ->
            val n = p.nextReviewAt
            val l = p.lastReviewedAt
            // A plain local value is 19 characters. A longer one counts as offset-bearing if it
            // has a '+', or a '-' past index 10, beyond the date's dashes at 4 and 7; fractional
            // seconds alone do not.
            if (needsFix(n) || needsFix(l)) {
                checkSession(token)
                // A value that fromServerTime cannot parse is stored as it was.
                db.progressDao().upsertProgress(
                    p.copy(
                        nextReviewAt = if (needsFix(n))
                            fromServerTime(n) ?: n else n,
                        lastReviewedAt = if (needsFix(l))
                            fromServerTime(l) ?: l else l
                    )
                )
            }
        }
    }
}
