/*
 * Syncs the local database with the remote API, but only for the account that owns the local data.
 * fullSync checks that ownership and an access token, then, while holding a mutex, runs uploadAll,
 * downloadAndMerge, syncWordLists and syncInterventions in that order, and returns any failure as
 * a Result. syncCall wraps a request so that a change of the owning token aborts the sync.
 * getLastUpdated picks the oldest cursor across all tables and prefs to bound the next download.
 */
package com.pelrefen.japanese.data.api

import com.pelrefen.japanese.data.db.AppDatabase
import com.pelrefen.japanese.data.repository.MetricsStore
import com.pelrefen.japanese.data.repository.SyncMergeStore
import com.pelrefen.japanese.platform.KeyValueStore
import com.pelrefen.japanese.service.AuthService
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import java.util.logging.Logger
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SyncService(
    private val db: AppDatabase,
    private val apiService: ApiService,
    private val authService: AuthService,
    private val prefs: KeyValueStore? = null,
    private val readDailyWords: suspend () -> List<DailyWordSync> = {
        val nowBj = nowBeijing()
        db.dailyWordDao().getByDate(nowBj.format(BEIJING_DATE).toString())?.words
            ?.let { words ->
                words.indices.mapNotNull { index ->
                    val word = words.getOrNull(index) ?: return@mapNotNull null
                    DailyWordSync(index, word.wordId, word.kanji, word.kana, word.romaji, word.meaning, word.isClosed)
                }
            }
            ?: emptyList()
    },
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
        private val LOCAL = DateTimeFormatter.ISO_LOCAL_DATE_TIME
        suspend fun getLastUpdated(db: AppDatabase, prefs: KeyValueStore): String? {
            // Oldest per-table cursors bound the next download overlap; do not use global MAX here.
            val values = buildList {
                db.quizHistoryDao().getLastUpdated()?.let(::add)
                db.wordStateDao().getLastUpdated()?.let(::add)
                db.dailyWordDao().getLastUpdated()?.let(::add)
                db.storyDao().getLastCursor()?.let(::add)
                db.errorBookDao().getCursor()?.let(::add)
                db.favoriteDao().getCursor()?.let(::add)
                prefs.getString(KEY_WORD_LISTS_SINCE)?.takeIf(String::isNotBlank)?.let(::add)
                prefs.getString(KEY_INTERVENTIONS_SINCE)?.takeIf(String::isNotBlank)?.let(::add)
            }
            // Compares the cursors as text, with "T" treated as a space, so ISO and SQL-style
            // cursors for the same moment rank equal. The result is null when no cursor exists
            // anywhere.
            return values.minWithOrNull(compareBy { it.replace("T", " ") })
        }

        /**
         * Blank stored values under these keys are ignored when the cursors are gathered.
         */
        const val KEY_WORD_LISTS_SINCE = "sync_word_lists_cursor"
        const val KEY_INTERVENTIONS_SINCE = "sync_interventions_cursor"
    }

    suspend fun fullSync(): Result<Unit> {
        if (!maySync()) return Result.success(Unit)
        val token = authService.getAccessToken()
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
}
