/*
 * Applies a transform to today's stats row and writes it only when the result differs, returning
 * the new row either way.
 */
package com.pelrefen.japanese.service

import com.pelrefen.japanese.data.db.entity.GuestDailyStats

private suspend fun updateTodayStats(recorder: SessionRecorder, block: (GuestDailyStats) -> GuestDailyStats): GuestDailyStats {
    val current = recorder.ensureTodayStats()
    val next = block(current)
    if (next != current) {
        recorder.db.statsDao().upsertDailyStats(next)
    }
    return next
}
