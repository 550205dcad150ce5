/*
 * Tracks a guest's progress per word through ProgressDao, moving words flagged as suspected known
 * either into mastery or back to new. Each method reads the stored row, or starts from a fresh
 * GuestWordProgress when none exists, writes an updated copy, and then passes a review context and
 * rating to recordReviewLogOnly. Dates are stored as strings produced by the injected
 * DateTimeFormatter.
 */
package com.pelrefen.japanese.data.repository

import com.pelrefen.japanese.data.db.dao.ProgressDao
import com.pelrefen.japanese.data.db.entity.GuestWordProgress
import com.pelrefen.japanese.domain.model.ReviewContext
import com.pelrefen.japanese.domain.model.ReviewQuestionType
import com.pelrefen.japanese.domain.model.ReviewRating
import com.pelrefen.japanese.domain.model.ReviewVerdict
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

class WordRepository(
    private val progressDao: ProgressDao,
    private val dateTimeFormatter: DateTimeFormatter
) {

    /**
     * Makes one DAO lookup per id and keeps only ids whose stored status is "suspected_known". Ids
     * with no row are dropped, and duplicates collapse in the set, so [1, 1, 2] with only 1
     * flagged gives {1}.
     */
    suspend fun filterSuspectedKnown(ids: List<Long>): Set<Long> {
        if (ids.isEmpty()) return emptySet()
        return ids.filter { id ->
            val p = progressDao.getProgress(id)
            p?.status == "suspected_known"
        }.toSet()
    }

    suspend fun resolveSuspectedKnown(wordId: Long, known: Boolean, latencyMs: Int, context: ReviewContext) {
        val entity = progressDao.getProgress(wordId) ?: GuestWordProgress(wordId = wordId)
        val now = LocalDateTime.now()
        // Only a quick "known" answer confirms the word as mastered
        val isConfirmed = known && latencyMs < 3000
        // The threshold is strict: a known answer at 2999 ms confirms the word, but one at 3000 ms
        // does not.
        if (isConfirmed) {
            val updated = entity.copy(
                status = "mastered", interval = 60, repetitions = maxOf(entity.repetitions, 3),
                nextReviewDate = now.plusDays(60).format(dateTimeFormatter), lastAttemptDate = now.format(dateTimeFormatter),
                dueViaConfirm = true, totalReps = entity.totalReps + 1, correctCount = entity.correctCount + 1
            )
            progressDao.upsertProgress(updated)
        } else if (entity.status == "suspected_known") {
            progressDao.upsertProgress(entity.copy(status = "new"))
        }
        val passed = isConfirmed
        // A PLACEMENT entry is logged on both paths: CORRECT with EASY when confirmed, otherwise
        // WRONG with AGAIN.
        recordReviewLogOnly(wordId, context.copy(questionType = ReviewQuestionType.PLACEMENT, latencyMs = latencyMs, verdict = if (passed) ReviewVerdict.CORRECT else ReviewVerdict.WRONG), if (passed) ReviewRating.EASY else ReviewRating.AGAIN)
    }

    /**
     * Applies the same mastered fields with no check, then logs a DETAIL entry as CORRECT with
     * EASY.
     */
    suspend fun markMastered(wordId: Long, context: ReviewContext = ReviewContext()) {
        val entity = progressDao.getProgress(wordId) ?: GuestWordProgress(wordId = wordId)
        val now = LocalDateTime.now()
        progressDao.upsertProgress(entity.copy(status = "mastered", interval = 60, repetitions = maxOf(entity.repetitions, 3), nextReviewDate = now.plusDays(60).format(dateTimeFormatter), lastAttemptDate = now.format(dateTimeFormatter), dueViaConfirm = true, totalReps = entity.totalReps + 1, correctCount = entity.correctCount + 1))
        recordReviewLogOnly(wordId, context.copy(questionType = ReviewQuestionType.DETAIL, verdict = ReviewVerdict.CORRECT), ReviewRating.EASY)
    }

}
