/*
 * Pulls the server's sync snapshot for the owned token and merges it into the local database
 * without discarding local data. downloadAndMerge checks permission and the token, fetches,
 * normalizes legacy times, then merges word progress, daily words and daily stats in that order
 * before refreshing widgets. Stats come last because they read the already merged daily words.
 */
package com.pelrefen.japanese.data.api

import androidx.room.useWriterConnection
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.AppDatabase
import com.pelrefen.japanese.data.repository.DailyWordsStore
import com.pelrefen.japanese.data.repository.MetricsStore
import com.pelrefen.japanese.service.AuthService
import java.time.OffsetDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SyncService(
    private val db: AppDatabase,
    private val authService: AuthService,
    private val metricsStore: MetricsStore
) {

    suspend fun downloadAndMerge() {
        // Nothing to pull when sync is not allowed or no token is owned.
        if (!maySync()) return
        val token = authService.ownedSyncToken() ?: return

        withContext(Dispatchers.IO) {
            val response = syncCall(token) {
                GET("sync", mapOf("token" to token))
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
                db.useWriterConnection { mergeWordProgress(remote, rev, token, nowIso) }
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
                db.useWriterConnection { mergeDailyStats(token, date, remoteStats, localWordsByDate) }
            }

            // Push merged metrics to home-screen widgets; a failure here is ignored.
            runCatching {
                AppContainer
                    .getInstance()
                    .platform.widgets.refreshFromDatabase()
            }
        }
    }

}
