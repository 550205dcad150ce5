/*
 * Reads and writes one guest stats row per date string, plus individual study-session rows, and
 * derives totals and streak inputs from them. All date filters compare text, using LIKE prefixes,
 * BETWEEN, MIN and MAX. Results are ordered correctly only when every stored date uses one
 * zero-padded format. Sums use COALESCE so an empty table yields 0 instead of NULL.
 */
package com.pelrefen.japanese.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.pelrefen.japanese.data.db.entity.GuestDailyStats
import com.pelrefen.japanese.data.db.entity.GuestStudySession

@Dao
interface StatsDao {
    /**
     * Returns null when no row exists for that date string.
     */
    @Query("SELECT * FROM guest_daily_stats WHERE date = :date")
    suspend fun getDailyStats(date: String): GuestDailyStats?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertDailyStats(stats: GuestDailyStats): Long

    /**
     * The caller must include the % wildcard in the prefix. Without it, LIKE matches only a date
     * exactly equal to the prefix.
     */
    @Query("SELECT * FROM guest_daily_stats WHERE date LIKE :prefix AND checked_in = 1 ORDER BY date")
    suspend fun getCheckedInDates(prefix: String): List<GuestDailyStats>

    // Whole-history variant of the prefix-bounded query above.
    @Query("SELECT * FROM guest_daily_stats WHERE checked_in = 1 ORDER BY date DESC")
    suspend fun getAllCheckedInDates(): List<GuestDailyStats>

    // Cheap change-detector: two reads with equal fingerprints mean the
    // count and latest date of checked-in rows are unchanged.
    @Query("SELECT COUNT(*) || '|' || COALESCE(MAX(date), '-') FROM guest_daily_stats WHERE checked_in = 1")
    suspend fun checkinFingerprint(): String

    /**
     * Rows are ordered newest date first.
     */
    @Query("SELECT * FROM guest_daily_stats ORDER BY date DESC")
    suspend fun getAllDailyStats(): List<GuestDailyStats>

    // "Active day" = checked in OR measurable learning activity.
    @Query(
        "SELECT COUNT(*) FROM guest_daily_stats WHERE (checked_in = 1 OR " +
        "(COALESCE(words_learned,0) + COALESCE(words_reviewed,0) + " +
        "COALESCE(grammar_learned,0) + COALESCE(grammar_reviewed,0) + " +
        "COALESCE(conjugation_reps,0)) > 0)"
    )
    /**
     * A row counts if it is checked in or its activity columns sum above zero. For example,
     * checked_in 0 with words_reviewed 3 and the other columns NULL gives 3, so the row counts.
     * All-NULL activity gives 0 and is skipped.
     */
    suspend fun getTotalStudyDays(): Int

    /**
     * Returns 0 when there are no rows or every study_minutes is NULL.
     */
    @Query("SELECT COALESCE(SUM(study_minutes), 0) FROM guest_daily_stats")
    suspend fun getTotalStudyMinutes(): Int

    // Total study time in seconds.
    @Query("SELECT COALESCE(SUM(study_seconds), 0) FROM guest_daily_stats")
    suspend fun getTotalStudySeconds(): Int

    /**
     * Uses the same wildcard-prefix rule as getCheckedInDates, sorted by ascending date.
     */
    @Query("SELECT * FROM guest_daily_stats WHERE date LIKE :prefix ORDER BY date")
    suspend fun getStatsByMonth(prefix: String): List<GuestDailyStats>

    /**
     * BETWEEN includes both endpoints and compares as text.
     */
    @Query("SELECT * FROM guest_daily_stats WHERE date BETWEEN :startDate AND :endDate ORDER BY date")
    suspend fun getStatsBetween(startDate: String, endDate: String): List<GuestDailyStats>

    /**
     * Uses the default abort strategy, so a key conflict throws instead of replacing the row.
     */
    @Insert
    suspend fun insertSession(session: GuestStudySession)

    /**
     * SQLite date() reduces started_at to its day part. Rows whose started_at it cannot parse give
     * NULL and never match.
     */
    @Query("SELECT * FROM guest_study_sessions WHERE date(started_at) = :date")
    suspend fun getSessionsByDate(date: String): List<GuestStudySession>

    /**
     * Returns the newest sessions first, 20 by default.
     */
    @Query("SELECT * FROM guest_study_sessions ORDER BY started_at DESC LIMIT :limit")
    suspend fun getRecentSessions(limit: Int = 20): List<GuestStudySession>

    // Activity = any session with answered questions since the cutoff.
    @Query("SELECT COUNT(*) FROM guest_study_sessions WHERE ended_at >= :since AND correct_count + incorrect_count > 0")
    suspend fun countSessionsSince(since: String): Int

    // Earliest daily-stats date (NULL when there are no rows yet).
    @Query("SELECT MIN(date) FROM guest_daily_stats")
    suspend fun earliestStatsDate(): String?
}
