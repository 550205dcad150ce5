/*
 * Merges one day's local statistics row with the server's copy and the combined word-entry list,
 * then writes the result back through the stats DAO. It first calls checkSession with the token,
 * then reads the local row and looks up the remote row and the entries by day. Word counts come
 * from the entry list when it covers both sides' totals. All other counters take the larger of the
 * local and remote values.
 */
package com.pelrefen.japanese.data.api

import com.pelrefen.japanese.data.db.entity.GuestDailyStats
import com.pelrefen.japanese.data.repository.DailyWordsStore

private class SyncServiceDownloadAndMergeTransactionBody(
    private val syncService: SyncService,
    private val token: String,
    private val day: String,
    private val remoteStats: Map<String, DailyStatsSync>,
    private val union: Map<String, List<DailyWordsStore.Entry>>,
) {
    suspend operator fun invoke() {
        syncService.checkSession(token)
            val local = syncService.db.statsDao().getDailyStats(day)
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

            val merged = (local ?: GuestDailyStats(day = day)).copy(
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
            syncService.db.statsDao().upsertDailyStats(merged)
    }
}
