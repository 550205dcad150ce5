/*
 * Counts a word at most once per day as learned or reviewed, and adds to the day's matching stats
 * counter only when the daily word record accepts it.
 */
package com.pelrefen.japanese.service

private suspend fun recordAnswerCounted(
    recorder: SessionRecorder,
    todayKey: String,
    wordId: Long,
    kind: SessionRecorder.DailyCountKind,
): Boolean {
    val counted = recorder.dailyWords.record(
        todayKey,
        wordId,
        if (kind == SessionRecorder.DailyCountKind.LEARNED) "learned" else "reviewed",
    )
    // When the record is refused, the stats stay unchanged and false is returned.
    if (!counted) return false
    val s = recorder.ensureStats(todayKey)
    recorder.db.statsDao().upsertDailyStats(
        if (kind == SessionRecorder.DailyCountKind.LEARNED) {
            s.copy(wordsLearned = s.wordsLearned + 1, isActive = true)
        } else {
            s.copy(wordsReviewed = s.wordsReviewed + 1, isActive = true)
        },
    )
    return true
}
