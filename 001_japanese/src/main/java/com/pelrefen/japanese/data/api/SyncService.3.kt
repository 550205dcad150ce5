/*
 * Uploads the device's local learning data to the server in a fixed order: daily stats, daily
 * words, word progress, review logs, content progress, then exposures. uploadAll gates on maySync
 * and an owned sync token, then does every read and call on the IO dispatcher. Each list is split
 * into chunks of chunkSize, and each chunk goes through syncCall with the same bearer token. From
 * review logs onward, each stage is wrapped so its failure does not stop the stages after it.
 */
package com.pelrefen.japanese.data.api

import com.pelrefen.japanese.data.db.AppDatabase
import com.pelrefen.japanese.data.repository.MetricsStore
import com.pelrefen.japanese.platform.AppLog
import com.pelrefen.japanese.platform.KeyValueStore
import com.pelrefen.japanese.service.AuthService
import java.time.OffsetDateTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * chunkSize is passed to chunked, which throws IllegalArgumentException unless it is positive.
 * prefs may be null and is only forwarded to ContentProgressSyncService.
 */
class SyncService(
    private val db: AppDatabase,
    private val apiService: ApiService,
    private val authService: AuthService,
    private val prefs: KeyValueStore?,
    private val readDailyWords: suspend () -> List<DailyWordSync>,
    private val chunkSize: Int,
    private val metricsStore: MetricsStore,
) {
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
            // row is sent with unitRevision 0.
            val revisions = runCatching { metricsStore.unitRevisions() }.getOrDefault(emptyMap())

            // For example, 250 stat rows with chunkSize 100 produce three syncDailyStats calls of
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
                        checkedIn = stat.checkedIn,
                        wordsLearned = stat.wordsLearned,
                        wordsReviewed = stat.wordsReviewed,
                        studyMinutes = stat.studyMinutes,
                        hasLocalDetail = hasLocalDetail,
                        grammarLearned = stat.grammarLearned,
                        grammarReviewed = stat.grammarReviewed,
                        conjugationReps = stat.conjugationReps,
                    )
                }
                if (syncStats.isNotEmpty()) {
                    val token2 = token
                    syncCall(token2) { apiService.syncDailyStats("Bearer $token2", syncStats) }
                }
            }

            // Daily words are sent exactly as readDailyWords returns them, without being mapped.
            allDailyWords.chunked(chunkSize).forEach { chunk ->
                val token2 = token
                syncCall(token2) { apiService.syncDailyWords("Bearer $token2", chunk) }
            }

            allProgress.chunked(chunkSize).forEach { chunk ->
                val syncProgress = chunk.map { progress ->
                    val hasLocalNote = progress.noteUpdatedAt != null
                    WordProgressSync(
                        wordId = progress.wordId,
                        status = progress.status,
                        easeFactor = progress.easeFactor,
                        intervalDays = progress.intervalDays,
                        repetitions = progress.repetitions,
                        correctCount = progress.correctCount,
                        incorrectCount = progress.incorrectCount,
                        isFavorite = progress.isFavorite,
                        nextReviewAt = toServerTime(progress.nextReviewAt),
                        lastReviewedAt = toServerTime(progress.lastReviewedAt),
                        note = if (hasLocalNote) progress.note.orEmpty() else progress.note,
                        noteUpdatedAt = progress.noteUpdatedAt,
                        favoriteUpdatedAt = progress.favoriteUpdatedAt,
                        stability = progress.stability,
                        difficulty = progress.difficulty,
                        lastMode = progress.lastMode,
                        unitRevision = revisions[progress.wordId] ?: 0,
                        revisionSource = "client",
                        selfAssessed = progress.selfAssessed,
                        totalReps = progress.totalReps,
                    )
                }
                val token2 = token
                syncCall(token2) { apiService.syncWordProgress("Bearer $token2", syncProgress) }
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
                            schedulerApplied = l.schedulerApplied,
                        )
                    }
                    val tk = token
                    syncCall(tk) { apiService.syncReviewLogs("Bearer $tk", logs) }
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

}
