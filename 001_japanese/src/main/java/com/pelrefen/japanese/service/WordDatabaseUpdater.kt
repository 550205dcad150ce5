/*
 * Checks at most once per 24 hours for a newer word database release, downloads it to a cache
 * file, confirms it contains words, and copies its rows into the local database inside one
 * transaction. The check time is saved before any network call, so a failed attempt still waits a
 * full day before retrying. Once the transaction finishes without an exception, the stored version
 * is raised and cached level counts are invalidated. Any exception makes the call return false.
 */
package com.pelrefen.japanese.service

import androidx.sqlite.execSQL
import com.pelrefen.japanese.data.api.ApiService
import com.pelrefen.japanese.data.db.RawSqlite
import com.pelrefen.japanese.domain.model.LevelWordCounts
import com.pelrefen.japanese.platform.KeyValueStore
import com.pelrefen.japanese.platform.PlatformContext
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WordDatabaseUpdater(
    private val context: PlatformContext,
    private val apiService: ApiService,
) {
    private val prefs: KeyValueStore = context.prefs("word_db_updater")
    private val versionKey = "word_db_version"
    private val lastCheckKey = "word_db_last_update_check"
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private val throttleMs = 24L * 60 * 60 * 1000 // 24 hours

    suspend fun checkAndUpdate(): Boolean {
        // Skip if checked recently
        val lastCheck = prefs.getLong(lastCheckKey, 0L)
        // With no saved check the default is 0, so the difference is the current epoch time and
        // the throttle passes.
        if (System.currentTimeMillis() - lastCheck < throttleMs) return false

        return withContext(Dispatchers.IO) {
            try {
                // Written before the request, so throttling also applies after a failure.
                prefs.edit().putLong(lastCheckKey, System.currentTimeMillis()).apply()

                val latest = apiService.getLatestRelease()
                val localVersion = prefs.getInt(versionKey, 0)

                // An equal version also skips; the default 0 lets any positive release through.
                if (latest.version <= localVersion) return@withContext false

                // Download to cache
                val responseBody = apiService.downloadRelease(latest.version)
                val tempFile = File(context.cacheDir, "words_update_${latest.version}.db")
                FileOutputStream(tempFile).use { output ->
                    responseBody.byteStream().use { input ->
                        input.copyTo(output)
                    }
                }

                // Validate downloaded file
                val isValid = RawSqlite.open(tempFile.absolutePath, readOnly = true).use { db ->
                    val count = RawSqlite.queryLong(db, "SELECT COUNT(*) FROM words") ?: 0L
                    // An empty words table rejects the file; a file with no words table throws and
                    // is caught below as false.
                    count != 0L
                }
                if (!isValid) {
                    tempFile.delete()
                    return@withContext false
                }

                // ATTACH new db and replace data in a single transaction.
                val mainDb = RawSqlite.open(context.databasePath("pelrefen_words.db"))
                try {
                    // Doubling single quotes keeps the path a valid SQL string literal.
                    mainDb.execSQL("ATTACH DATABASE '${tempFile.absolutePath.replace("'", "''")}' AS newdb")
                    mainDb.execSQL("BEGIN")
                    val hasData = try {
                        // Dependent tables are cleared before words and filled after it, so rows
                        // that point at words are handled in parent-to-child order.
                        mainDb.execSQL("DELETE FROM word_pack_items")
                        mainDb.execSQL("DELETE FROM word_packs")
                        mainDb.execSQL("DELETE FROM word_relations")
                        mainDb.execSQL("DELETE FROM word_examples")
                        mainDb.execSQL("DELETE FROM word_meanings")
                        mainDb.execSQL("DELETE FROM words")

                        mainDb.execSQL("INSERT INTO words SELECT * FROM newdb.words")
                        mainDb.execSQL("INSERT INTO word_meanings SELECT * FROM newdb.word_meanings")
                        mainDb.execSQL("INSERT INTO word_examples SELECT * FROM newdb.word_examples")
                        // Conflicting relation rows are skipped instead of aborting the whole
                        // copy.
                        mainDb.execSQL("INSERT OR IGNORE INTO word_relations SELECT * FROM newdb.word_relations")
                        mainDb.execSQL("INSERT INTO word_packs SELECT * FROM newdb.word_packs")
                        mainDb.execSQL("INSERT INTO word_pack_items SELECT * FROM newdb.word_pack_items")

                        (RawSqlite.queryLong(mainDb, "SELECT COUNT(*) FROM words") ?: 0L) > 0
                    } catch (e: Throwable) {
                        // Restores the old rows, then rethrows so the outer catch returns false.
                        mainDb.execSQL("ROLLBACK")
                        throw e
                    }
                    // If the copy left words empty, the old data is kept.
                    mainDb.execSQL(if (hasData) "COMMIT" else "ROLLBACK")
                    mainDb.execSQL("DETACH DATABASE newdb")
                } finally {
                    mainDb.close()
                }

                prefs.edit().putInt(versionKey, latest.version).apply()
                LevelWordCounts.invalidate()
                tempFile.delete()
                true
            } catch (e: Exception) {
                false
            }
        }
    }
}
