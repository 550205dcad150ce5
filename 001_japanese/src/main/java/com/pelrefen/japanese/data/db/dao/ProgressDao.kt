/*
 * Room data access for guest_word_progress, the per-word table of study status, spacing values,
 * counts, favorite flag and note. Read queries cover due reviews, mastered, learned and mistake
 * words, often narrowed to a JLPT level through a subquery on words. Timestamps are strings
 * compared and sorted as text, so due checks rely on a format whose text order matches time order.
 * Writes come in two kinds: upsertProgress replaces a whole row, while upsertSchedule and the
 * favorite and note updates leave the other columns alone.
 */
package com.pelrefen.japanese.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.pelrefen.japanese.data.db.entity.GuestWordProgress

@Dao
public interface ProgressDao {
  /**
   * REPLACE deletes any conflicting row and inserts the given object, so favorite and note values
   * are overwritten too.
   */
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  public suspend fun upsertProgress(progress: GuestWordProgress)

  @Query(value = "SELECT * FROM guest_word_progress WHERE word_id = :wordId")
  public suspend fun getProgress(wordId: Long): GuestWordProgress?

  @Query(value = """
      SELECT word_id FROM guest_word_progress
      WHERE next_review_at <= :now AND status != 'new'
      ORDER BY next_review_at ASC
      LIMIT :limit
  """)
  /**
   * A word is due when next_review_at is at or before now; a NULL due time never matches. Oldest
   * due comes first, capped at limit.
   */
  public suspend fun getReviewWordIds(now: String, limit: Int = 100): List<Long>

  @Query(value = """
      SELECT word_id FROM guest_word_progress
      WHERE next_review_at <= :now AND status != 'new'
        AND word_id IN (SELECT id FROM words WHERE jlpt_level = :level)
      ORDER BY next_review_at ASC
      LIMIT :limit
  """)
  /**
   * The IN subquery limits results to words of the given JLPT level.
   */
  public suspend fun getReviewWordIdsByLevel(now: String, level: String, limit: Int = 100): List<Long>

  @Query(value = "SELECT COUNT(*) FROM guest_word_progress WHERE next_review_at <= :now AND status != 'new'")
  public suspend fun getReviewCount(now: String): Int

  @Query(value = """
      SELECT COUNT(*) FROM guest_word_progress
      WHERE next_review_at <= :now AND status != 'new'
        AND word_id IN (SELECT id FROM words WHERE jlpt_level = :level)
  """)
  public suspend fun getReviewCountByLevel(now: String, level: String): Int

  @Query(value = """
      SELECT w.jlpt_level AS jlpt_level, COUNT(*) AS due_count
      FROM guest_word_progress p
      JOIN words w ON w.id = p.word_id
      WHERE p.next_review_at <= :now AND p.status != 'new'
      GROUP BY w.jlpt_level
  """)
  /**
   * GROUP BY yields only levels that have at least one due word, so a level with nothing due has
   * no row rather than a zero count.
   */
  public suspend fun getDueReviewCountsByLevel(now: String): List<LevelDueRow>

  /**
   * Both mastered and expert count as mastered.
   */
  @Query(value = "SELECT word_id FROM guest_word_progress WHERE status IN ('mastered', 'expert')")
  public suspend fun getMasteredWordIds(): List<Long>

  @Query(value = "SELECT COUNT(*) FROM guest_word_progress WHERE status IN ('mastered', 'expert')")
  public suspend fun getTotalMasteredCount(): Int

  @Query(value = "SELECT COUNT(*) FROM guest_word_progress WHERE status IN ('mastered', 'expert') AND word_id IN (SELECT id FROM words WHERE jlpt_level = :level)")
  public suspend fun getMasteredCountByLevel(level: String): Int

  /**
   * IGNORE leaves an existing row completely untouched.
   */
  @Insert(onConflict = OnConflictStrategy.IGNORE)
  public suspend fun insertProgressIfAbsent(progress: GuestWordProgress)

  // Ensures a row exists, then overwrites only its scheduling fields.
  @Transaction
  public suspend fun upsertSchedule(progress: GuestWordProgress) {
    // The insert must come first so the update has a row to hit. Unlike upsertProgress, an
    // existing row keeps its favorite and note, and the transaction commits both steps or neither.
    insertProgressIfAbsent(progress)
    updateSchedule(
      wordId = progress.wordId,
      status = progress.status,
      ease = progress.easeFactor,
      days = progress.intervalDays,
      reps = progress.repetitions,
      due = progress.nextReviewAt,
      reviewed = progress.lastReviewedAt,
      correct = progress.correctCount,
      incorrect = progress.incorrectCount,
      stability = progress.stability,
      difficulty = progress.difficulty,
      selfAssessed = progress.selfAssessed,
      totalReps = progress.totalReps,
    )
  }

  /**
   * If no row has this word_id, nothing changes and no error is raised.
   */
  @Query(value = """
          UPDATE guest_word_progress SET status=:status, ease_factor=:ease, interval_days=:days,
          repetitions=:reps, next_review_at=:due, last_reviewed_at=:reviewed,
          correct_count=:correct, incorrect_count=:incorrect, stability=:stability, difficulty=:difficulty,
          self_assessed=:selfAssessed, total_reps=:totalReps WHERE word_id=:wordId
      """)
  public suspend fun updateSchedule(
    wordId: Long,
    status: String,
    ease: Double,
    days: Int,
    reps: Int,
    due: String?,
    reviewed: String?,
    correct: Int,
    incorrect: Int,
    stability: Double?,
    difficulty: Double?,
    selfAssessed: Boolean,
    totalReps: Int,
  )

  @Query(value = "SELECT word_id FROM guest_word_progress WHERE is_favorite = 1")
  public suspend fun getFavoriteWordIds(): List<Long>

  @Query(value = "UPDATE guest_word_progress SET is_favorite = :favorite WHERE word_id = :wordId")
  public suspend fun setFavorite(wordId: Long, favorite: Boolean)

  /**
   * The flip happens in SQL with no prior read, and the change time is stamped. A missing row is
   * left absent.
   */
  @Query(value = "UPDATE guest_word_progress SET is_favorite = NOT is_favorite, favorite_updated_at = :changedAt WHERE word_id = :wordId")
  public suspend fun toggleFavoriteVersioned(wordId: Long, changedAt: String)

  @Query(value = "UPDATE guest_word_progress SET note = :note, note_updated_at = :changedAt WHERE word_id = :wordId")
  public suspend fun setNote(wordId: Long, note: String?, changedAt: String)

  @Query(value = "SELECT word_id FROM guest_word_progress WHERE incorrect_count > 0")
  public suspend fun getMistakeWordIds(): List<Long>

  @Query(value = "SELECT COUNT(*) FROM guest_word_progress WHERE incorrect_count > 0")
  public suspend fun getMistakeWordCount(): Int

  /**
   * suspected_known is not counted as learned.
   */
  @Query(value = "SELECT COUNT(*) FROM guest_word_progress WHERE status NOT IN ('new', 'suspected_known')")
  public suspend fun getLearnedCount(): Int

  @Query(value = "SELECT COUNT(*) FROM guest_word_progress WHERE status NOT IN ('new', 'suspected_known') AND word_id IN (SELECT id FROM words WHERE jlpt_level = :level)")
  public suspend fun getLearnedCountByLevel(level: String): Int

  /**
   * A row with status new is still included if it has a note, the favorite flag, or a timestamp on
   * either.
   */
  @Query(value = "SELECT * FROM guest_word_progress WHERE status != 'new' OR note IS NOT NULL OR is_favorite=1 OR note_updated_at IS NOT NULL OR favorite_updated_at IS NOT NULL")
  public suspend fun getAllSyncProgress(): List<GuestWordProgress>

  @Query(value = "SELECT * FROM guest_word_progress WHERE status != 'new'")
  public suspend fun getAllProgress(): List<GuestWordProgress>

  @Query(value = """
          SELECT * FROM guest_word_progress
          WHERE status != 'new'
            AND word_id IN (SELECT id FROM words WHERE jlpt_level = :level)
          """)
  public suspend fun getProgressByLevel(level: String): List<GuestWordProgress>

  @Query(value = """
          SELECT p.word_id FROM guest_word_progress p
          JOIN words w ON w.id = p.word_id
          WHERE w.jlpt_level = :level
            AND p.status NOT IN ('new', 'suspected_known')
          ORDER BY p.last_reviewed_at IS NULL, p.last_reviewed_at DESC
          LIMIT :limit
          """)
  public suspend fun getRecentlyLearnedIdsByLevel(level: String, limit: Int): List<Long>

  @Query(value = """
          SELECT p.word_id FROM guest_word_progress p
          JOIN words w ON w.id = p.word_id
          WHERE w.jlpt_level = :level
            AND p.status NOT IN ('new', 'suspected_known')
            AND (p.last_reviewed_at IS NULL OR p.last_reviewed_at < :startOfToday)
          ORDER BY p.next_review_at IS NULL, p.next_review_at ASC, p.word_id ASC
          LIMIT :limit
          """)
  public suspend fun getWorkoutBacklogIds(
    level: String,
    startOfToday: String,
    limit: Int,
  ): List<Long>

  @Query(value = """
          SELECT * FROM guest_word_progress
          WHERE note IS NOT NULL AND TRIM(note) != ''
          ORDER BY COALESCE(last_reviewed_at, next_review_at, '') DESC
      """)
  public suspend fun getProgressWithNotes(): List<GuestWordProgress>

  /**
   * Every row goes, including favorites and notes.
   */
  @Query(value = "DELETE FROM guest_word_progress")
  public suspend fun clearAll()
}
