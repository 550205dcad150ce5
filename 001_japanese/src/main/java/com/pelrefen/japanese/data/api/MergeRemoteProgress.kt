/*
 * Merges one remote progress record for a word into the local database inside a single write
 * transaction. It compares the remote revision with the known local revision, and the remote
 * last-review time with the local one, to decide whether remote scheduling fields replace local
 * ones. Note and favorite metadata are merged through mergeMetadata in either case. After a
 * remote-wins write, the remote revision is stored in the metrics store so later merges compare
 * against it. The caller supplies the revisions map, the session token and the timestamp for that
 * record.
 */
package com.pelrefen.japanese.data.api

import androidx.room.Transactor
import com.pelrefen.japanese.data.db.entity.GuestWordProgress

internal suspend fun mergeRemoteProgress(
    connection: Transactor,
    service: SyncService,
    remote: WordProgressSync,
    revisions: Map<Long, Int>,
    token: String,
    nowIso: String,
) {
    // An IMMEDIATE transaction takes the write lock up front, so no other writer can change the
    // row between the read and the upsert.
    connection.withTransaction(Transactor.SQLiteTransactionType.IMMEDIATE) {
        val progressDao = service.db.progressDao()
        val local = progressDao.getProgress(remote.word_id)
        val remoteRevision = remote.revision
        val localRevision = revisions[remote.word_id] ?: 0
        // A word with no known revision counts as 0, so remote revision 1 is current, while an
        // equal revision is not.
        val remoteCountsCurrent = remoteRevision != null && remoteRevision > localRevision
        val remoteReviewedAt = SyncService.fromServerTime(remote.last_reviewed_at)
        val localReviewedAt = local?.lastReviewedAt
        // Ties go to remote because the comparison is strict; a word never reviewed locally never
        // blocks remote.
        val remoteNotNewer = localReviewedAt != null && (remoteReviewedAt == null || remoteReviewedAt < localReviewedAt)
        val base = local ?: GuestWordProgress(wordId = remote.word_id)
        val mergedMetadata = base.mergeMetadata(
            userNote = remote.note,
            noteUpdatedAt = remote.note_updated_at,
            favorite = remote.is_favorite,
            favoriteUpdatedAt = remote.favorite_updated_at,
            useLocalLooksDue = if (remoteCountsCurrent) local == null else !remoteNotNewer,
        )
        // Remote scheduling wins when its revision is newer or its last review is not older than the local one.
        if (remoteCountsCurrent || !remoteNotNewer) {
            // Clamping keeps bad remote values in range, so an ease of 0.9 becomes 1.3 and
            // negative counts become 0.
            val easeFactor = remote.ease_factor.coerceIn(1.3, 5.0)
            val intervalDays = remote.interval_days.coerceAtLeast(0)
            val repetitions = remote.repetitions.coerceAtLeast(0)
            val correctCount = remote.correct_count.coerceAtLeast(0)
            val incorrectCount = remote.incorrect_count.coerceAtLeast(0)
            val merged = mergedMetadata.copy(
                status = remote.status,
                easeFactor = easeFactor,
                intervalDays = intervalDays,
                repetitions = repetitions,
                nextReviewAt = SyncService.fromServerTime(remote.next_review_at) ?: local?.nextReviewAt,
                correctCount = correctCount,
                incorrectCount = incorrectCount,
                lastReviewedAt = SyncService.fromServerTime(remote.last_reviewed_at) ?: local?.lastReviewedAt,
                lastMode = remote.last_mode ?: local?.lastMode,
                stability = remote.stability ?: local?.stability,
                difficulty = remote.difficulty ?: local?.difficulty,
                selfAssessed = remote.self_assessed ?: mergedMetadata.selfAssessed,
                totalReps = SyncService.mergedTotalReps(
                    remoteTotalReps = remote.total_reps,
                    localTotalReps = mergedMetadata.totalReps,
                    remoteIsNewer = remoteReviewedAt?.let { r -> localReviewedAt == null || r > localReviewedAt } ?: (local == null),
                ).let { maxOf(it, correctCount + incorrectCount) },
            )
            service.checkSession(token)
            service.db.progressDao().upsertProgress(merged)
            if (remoteCountsCurrent && remoteRevision != null) {
                // A failure here is caught, so it neither aborts the transaction nor undoes the
                // upsert.
                runCatching {
                    service.metricsStore.setUnitRevision(remote.word_id, remoteRevision, nowIso)
                }
            }
        } else {
            service.checkSession(token)
            // Local scheduling stays; total reps only grow.
            service.db.progressDao().upsertProgress(
                mergedMetadata.copy(totalReps = maxOf(mergedMetadata.totalReps, remote.total_reps ?: 0)),
            )
        }
    }
}
