/*
 * Routes a practice answer either through the scheduler or into a log-only record, depending on
 * the word's stored progress status. It also previews the next interval for each rating, marks
 * unseen words as suspected known, and passes word-selection queries straight to WordDao. Both the
 * speed-gate settings and the review algorithm are read through lambdas on every call, so a change
 * to either applies to the next call.
 */
package com.pelrefen.japanese.data.repository

import com.pelrefen.japanese.data.db.dao.ProgressDao
import com.pelrefen.japanese.data.db.dao.WordDao
import com.pelrefen.japanese.data.db.entity.GuestWordProgress
import com.pelrefen.japanese.domain.algorithm.ReviewAlgorithm
import com.pelrefen.japanese.domain.algorithm.ReviewIntervalPreview
import com.pelrefen.japanese.domain.model.ReviewContext
import com.pelrefen.japanese.domain.model.ReviewRating
import java.time.Instant
import java.time.LocalDateTime

class WordRepository(
    private val speedGateConfig: () -> Pair<Boolean, Int>,
    private val reviewAlgorithm: () -> ReviewAlgorithm,
    private val wordDao: WordDao,
    private val progressDao: ProgressDao,
) {
    // Already-studied words go through the scheduler; unseen ones only get a review log entry.
    suspend fun recordPracticeAnswer(wordId: Long, rating: ReviewRating, context: ReviewContext): Boolean {
        // The Boolean tells the caller whether the schedule was updated (true) or the answer was
        // only logged (false).
        return if (hasStudied(wordId)) {
            updateProgress(wordId, rating, context)
            true
        } else {
            recordReviewLogOnly(wordId, context, rating)
            false
        }
    }

    suspend fun hasStudied(wordId: Long): Boolean {
        val progress = progressDao.getProgress(wordId) ?: return false
        // A missing progress row counts as unstudied, and so do the statuses "new" and
        // "suspected_known"; every other status counts as studied.
        return progress.status != "new" && progress.status != "suspected_known"
    }

    // ─── 算法 ───
    suspend fun previewIntervalDays(wordId: Long): Map<ReviewRating, Int> {
        // The preview gets null progress when no row exists yet, and it uses the speed-gate pair
        // as it stands at this call.
        val (speedGateEnabled, speedThresholdMs) = speedGateConfig()
        return ReviewIntervalPreview.intervalDays(
            progressDao.getProgress(wordId), reviewAlgorithm(), speedGateEnabled, speedThresholdMs
        )
    }

    fun keepsSchedule(current: GuestWordProgress?, rating: ReviewRating, at: LocalDateTime): Boolean =
        ReviewIntervalPreview.keepsSchedule(current, rating, at)

    suspend fun getWeakestWords(level: String, limit: Int = 5) = wordDao.getWeakestWords(level, limit)
    suspend fun getStudiedWordsRandom(level: String, limit: Int) = wordDao.getStudiedWordsRandom(level, limit)
    suspend fun getRandomWordsExcluding(level: String, excludeIds: List<Long>, limit: Int) =
        wordDao.getRandomWordsExcluding(level, excludeIds, limit)

    // Logs the answer with identical before/after state, leaving the schedule untouched.
    suspend fun recordReviewLogOnly(wordId: Long, context: ReviewContext, rating: ReviewRating) {
        val old = progressDao.getProgress(wordId)
        val algo = reviewAlgorithm()
        // FSRS is labelled "fsrs5-default", and every other algorithm falls back to "sm2".
        val schedulerVersion = if (algo == ReviewAlgorithm.FSRS) "fsrs5-default" else "sm2"
        // With no progress row, the snapshot uses defaults (ease 2.5, interval 0, repetitions 0,
        // status "new"), and the same JSON is passed below as both the before and after state.
        val stateJson = reviewStateJson(
            stability = old?.stability,
            difficulty = old?.difficulty,
            easeFactor = old?.easeFactor ?: 2.5,
            intervalDays = old?.intervalDays ?: 0,
            repetitions = old?.repetitions ?: 0,
            status = old?.status ?: "new",
            nextReviewAt = old?.nextReviewAt,
            lastReviewedAt = old?.lastReviewedAt,
            schedulerVersion = schedulerVersion,
        )
        val now = Instant.now()
        // The answer time is never later than now, so a null or future answeredAt becomes the
        // current instant.
        val occurredAt = minOf(context.answeredAt ?: now, now)
        insertReviewLog(wordId, rating, context, stateJson, stateJson, schedulerVersion, occurredAt, false)
    }

    suspend fun markSuspectedKnown(ids: List<Long>) {
        ids.forEach { id ->
            val existing = progressDao.getProgress(id)
            // Only missing or "new" rows are changed, so studied words keep their status; a
            // repeated id is skipped on its second pass because it is then "suspected_known".
            if (existing == null || existing.status == "new") {
                val progress = existing ?: GuestWordProgress(wordId = id)
                progressDao.upsertProgress(progress.copy(status = "suspected_known"))
            }
        }
    }

}
