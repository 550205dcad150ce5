/*
 * Adds study seconds to each date's stats row, with all dates inside one immediate transaction.
 */
package com.pelrefen.japanese.service

import androidx.room.Transactor

private suspend fun recordStudySeconds(connection: Transactor, recorder: SessionRecorder, parts: List<Pair<String, Int>>) {
    connection.withTransaction(Transactor.SQLiteTransactionType.IMMEDIATE) {
        parts.forEach { (dateKey, seconds) ->
            val s = recorder.ensureStats(dateKey)
            // Minutes are recomputed from the running seconds total and rounded to the nearest
            // minute: 89 seconds gives 1 and 90 gives 2.
            val total = s.studySeconds + seconds
            recorder.db.statsDao().upsertDailyStats(
                s.copy(
                    studySeconds = total,
                    studyMinutes = Math.round(total / 60.0).toInt(),
                ),
            )
        }
    }
}
