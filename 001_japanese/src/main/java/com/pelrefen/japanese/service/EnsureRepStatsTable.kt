/*
 * Creates the per-date repetition counter table, keyed by the date text, with reps_count starting
 * at zero.
 */
package com.pelrefen.japanese.service

import androidx.room.Transactor
import androidx.room.execSQL

/** Tạo bảng guest_rep_stats nếu chưa có (idempotent). */
private suspend fun ensureRepStatsTable(tx: Transactor) {
    tx.execSQL(
        """CREATE TABLE IF NOT EXISTS guest_rep_stats (
    date TEXT PRIMARY KEY NOT NULL,
    reps_count INTEGER NOT NULL DEFAULT 0
)""",
    )
}
