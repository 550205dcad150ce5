/*
 * Answers review-scheduling and statistics queries over word progress, and updates each word's
 * adaptive timing and difficulty data. Queries that depend on time pass the current local time as
 * a string formatted with the injected formatter. updateAdaptiveData reads an existing progress
 * row, blends in the new response time, and writes the row back; it does nothing if the word has
 * no progress row. The favorite and mistake word lookups fetch ids from progress first, then load
 * the matching words.
 */
package com.pelrefen.japanese.data.repository

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.dao.ProgressDao
import com.pelrefen.japanese.data.db.dao.WordDao
import com.pelrefen.japanese.data.db.entity.GuestWordProgress
import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.domain.model.JLPTLevel
import com.pelrefen.japanese.domain.model.LevelDueCount
import com.pelrefen.japanese.domain.model.ReviewVerdict
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

class WordRepository(
    private val wordDao: WordDao,
    private val progressDao: ProgressDao,
    private val dateTimeFormatter: DateTimeFormatter
) {
    companion object {
        /**
         * A review counts as correct for a CORRECT or SYNONYM verdict, or for any verdict when
         * quality is at least 3, so a different verdict with quality 4 still counts.
         */
        fun countsAsCorrect(verdict: ReviewVerdict, quality: Int): Boolean =
            verdict == ReviewVerdict.CORRECT ||
                verdict == ReviewVerdict.SYNONYM ||
                quality >= 3
    }

    // Next review-log sequence number, kept in the "settings" preferences.
    private fun nextReviewLogSeq(app: AppContainer): Long =
        ReviewLogSequence.next(app.context.prefs("settings"))

    /** Serialise a card's scheduling state as JSON. */
    private fun reviewStateJson(
        stability: Double?, difficulty: Double?, easeFactor: Double, intervalDays: Int,
        repetitions: Int, status: String, dueAt: String?, lastReviewedAt: String?,
        algorithm: String, now: LocalDateTime = LocalDateTime.now(),
    ): String = ReviewStateJson.of(
        stability, difficulty, easeFactor, intervalDays, repetitions,
        status, dueAt, lastReviewedAt, algorithm, now,
    )

    suspend fun updateAdaptiveData(wordId: Long, responseMs: Int, correct: Boolean, mode: String) {
        val current = progressDao.getProgress(wordId) ?: return
        // Moving average weighted 70/30 toward history: an old average of 2000 ms and a new
        // response of 6000 ms give 1400 + 1800 = 3200. The first response becomes the average as
        // it is.
        val newAvg = current.avgResponseMs?.let { (it * 0.7 + responseMs * 0.3).toInt() } ?: responseMs
        val totalAttempts = current.correctCount + current.incorrectCount
        // With no recorded attempts, the error rate defaults to 0.5.
        val errorRate = if (totalAttempts > 0) current.incorrectCount.toDouble() / totalAttempts else 0.5
        val timeFactor = when {
            newAvg > 5000 -> 1.0
            newAvg > 3000 -> 0.5
            else -> 0.0
        }
        // Gives a value from 0 to 1. An error rate of 0.25 and an average of 3200 ms (time factor
        // 0.5) give 0.175 + 0.15 = 0.325.
        val newDifficulty = errorRate * 0.7 + timeFactor * 0.3

        // Only the average, difficulty and mode change, so the difficulty is based on the counts
        // as they stood before this call.
        progressDao.upsertProgress(
            current.copy(
                avgResponseMs = newAvg,
                difficulty = newDifficulty,
                mode = mode
            )
        )
    }

    /**
     * A null level queries due words across all levels, and the limit caps how many ids come back.
     */
    suspend fun getReviewWordIds(limit: Int = 100, level: String? = null): List<Long> {
        val now = LocalDateTime.now().format(dateTimeFormatter)
        return if (level != null) {
            progressDao.getReviewWordIdsByLevel(now, level, limit)
        } else {
            progressDao.getReviewWordIds(now, limit)
        }
    }

    suspend fun getReviewCount(level: String? = null): Int {
        val now = LocalDateTime.now().format(dateTimeFormatter)
        return if (level != null) {
            progressDao.getReviewCountByLevel(now, level)
        } else {
            progressDao.getReviewCount(now)
        }
    }

    /**
     * Drops the excluded level and any zero counts, skips codes that JLPTLevel.fromCode cannot
     * map, and puts the largest count first. A null excluding removes no level.
     */
    suspend fun dueReviewCountsByLevel(excluding: String?): List<LevelDueCount> {
        val now = LocalDateTime.now().format(dateTimeFormatter)
        return progressDao.getDueReviewCountsByLevel(now)
            .filter { it.level != excluding && it.count > 0 }
            .mapNotNull { JLPTLevel.fromCode(it.level)?.let { level -> LevelDueCount(level, it.count) } }
            .sortedByDescending { it.count }
    }

    suspend fun getTotalMasteredCount(): Int = progressDao.getTotalMasteredCount()

    suspend fun getTotalLearnedCount(): Int = progressDao.getLearnedCount()

    suspend fun getProgressByLevel(level: String): List<GuestWordProgress> = progressDao.getProgressByLevel(level)

    suspend fun getMasteredCountByLevel(level: String): Int = progressDao.getMasteredCountByLevel(level)

    suspend fun getMasteredWordIds(): List<Long> = progressDao.getMasteredWordIds()

    suspend fun getLearnedCountByLevel(level: String): Int = progressDao.getLearnedCountByLevel(level)

    suspend fun getMistakeWordCount(): Int = progressDao.getMistakeWordCount()

    suspend fun getFavoriteWordIds(): List<Long> = progressDao.getFavoriteWordIds()

    /**
     * Skips the word query when there are no favorite ids and returns an empty list.
     */
    suspend fun getFavoriteWords(): List<Word> {
        val ids = progressDao.getFavoriteWordIds()
        return if (ids.isEmpty()) emptyList() else wordDao.getWordsByIds(ids)
    }

    suspend fun getMistakeWordIds(): List<Long> = progressDao.getMistakeWordIds()

    /**
     * Like getFavoriteWords, but it uses the mistake ids and returns an empty list when there are
     * none.
     */
    suspend fun getMistakeWords(): List<Word> {
        val ids = progressDao.getMistakeWordIds()
        return if (ids.isEmpty()) emptyList() else wordDao.getWordsByIds(ids)
    }

    suspend fun getAllProgress(): List<GuestWordProgress> = progressDao.getAllProgress()

}
