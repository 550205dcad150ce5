/*
 * Runs the per-day merge body inside one IMMEDIATE Room transaction, passing the token, day,
 * remote stats and word-entry union through unchanged.
 */
package com.pelrefen.japanese.data.api

import androidx.room.Transactor
import com.pelrefen.japanese.data.repository.DailyWordsStore

/** Per-day transaction used by [SyncService.downloadAndMerge]. */
private class SyncServiceDownloadAndMergeTransaction(
    private val syncService: SyncService,
    private val token: String,
    private val day: String,
    private val remoteStats: Map<String, DailyStatsSync>,
    private val union: Map<String, List<DailyWordsStore.Entry>>,
) {
    suspend operator fun invoke(tx: Transactor) {
        // IMMEDIATE takes the write lock when the transaction begins, so no other writer can get
        // between the row read and the upsert.
        tx.withTransaction(Transactor.SQLiteTransactionType.IMMEDIATE) {
            SyncServiceDownloadAndMergeTransactionBody(
                syncService,
                token,
                day,
                remoteStats,
                union,
            ).invoke()
        }
    }
}
