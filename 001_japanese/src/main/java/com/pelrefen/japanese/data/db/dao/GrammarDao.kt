/*
 * Declares the Room queries over grammar points, their examples, the confusion and lesson-cluster
 * tables, and the learner's progress rows. Browsing, search and per-level summaries read
 * grammar_points. Quiz distractors come from two pools: confusion partners first, then other
 * points of the same level, both skipping the point's own cluster. Review scheduling compares
 * next_review_at with a now string from the caller, and progress rows are written whole through
 * upsertProgress.
 */
package com.pelrefen.japanese.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.pelrefen.japanese.data.db.entity.GrammarExampleEntity
import com.pelrefen.japanese.data.db.entity.GrammarPointEntity
import com.pelrefen.japanese.data.db.entity.GuestGrammarProgress

/** Grammar points + the learner's per-point SRS state. */
@Dao
interface GrammarDao {
    @Query("SELECT COUNT(*) FROM grammar_points")
    suspend fun pointCount(): Int

    @Query("SELECT * FROM grammar_points WHERE id = :id")
    suspend fun point(id: Long): GrammarPointEntity?

    /** Browse with an optional JLPT level filter. */
    @Query("SELECT * FROM grammar_points WHERE :level IS NULL OR jlpt_level = :level ORDER BY jlpt_level DESC, sort_order LIMIT :limit OFFSET :offset")
    suspend fun points(level: Int?, limit: Int, offset: Int): List<GrammarPointEntity>

    /**
     * Uses the same level filter as points, so it sizes its pages; a null level counts every
     * point.
     */
    @Query("SELECT COUNT(*) FROM grammar_points WHERE :level IS NULL OR jlpt_level = :level")
    suspend fun pointCount(level: Int?): Int

    /**
     * like is applied verbatim to three columns, so the caller supplies the wildcards, e.g. "%X%"
     * for a substring match.
     */
    @Query(
        """
        SELECT * FROM grammar_points
        WHERE name_ja LIKE :like OR name_cn LIKE :like OR short_explanation LIKE :like
        ORDER BY jlpt_level DESC, sort_order LIMIT :limit
        """,
    )
    suspend fun search(like: String, limit: Int): List<GrammarPointEntity>

    /**
     * Examples come in seq order, with id breaking ties between equal seq values.
     */
    @Query("SELECT * FROM grammar_examples WHERE grammar_id = :grammarId ORDER BY seq, id")
    suspend fun examples(grammarId: Long): List<GrammarExampleEntity>

    /**
     * Quiz pool #1 — confusion partners of a point, ordered by `grammar_confusions.rank`,
     * excluding the point's own cluster.
     */
    @Query(
        """
        SELECT g.id AS id, g.name_ja AS name FROM grammar_confusions c
        JOIN grammar_points g ON g.id = c.related_id
        WHERE c.grammar_id = :grammarId
          AND c.related_id NOT IN (
              SELECT grammar_id FROM grammar_lessons
              WHERE cluster_id = (SELECT cluster_id FROM grammar_lessons WHERE grammar_id = :grammarId)
          )
        ORDER BY c.`rank`
        """,
    )
    /**
     * If the point has no grammar_lessons row, the cluster subquery yields NULL, the NOT IN set is
     * empty and no partner is excluded.
     */
    suspend fun confusionPool(grammarId: Long): List<NamedPoint>

    /**
     * Quiz pool #2 — other points at the same JLPT level, excluding the current point's
     * entire confusion cluster.
     */
    @Query(
        """
        SELECT id AS id, name_ja AS name FROM grammar_points
        WHERE jlpt_level = :level AND id != :excluding
          AND id NOT IN (
              SELECT grammar_id FROM grammar_lessons
              WHERE cluster_id = (SELECT cluster_id FROM grammar_lessons WHERE grammar_id = :excluding)
          )
        ORDER BY sort_order LIMIT 300
        """,
    )
    /**
     * The id != :excluding test still matters when the point has no cluster row and the NOT IN set
     * is empty; results are capped at 300 in sort_order.
     */
    suspend fun levelPool(level: Int, excluding: Long): List<NamedPoint>

    /**
     * A point never practiced has no row here, so null means untouched.
     */
    @Query("SELECT * FROM guest_grammar_progress WHERE grammar_id = :grammarId")
    suspend fun progress(grammarId: Long): GuestGrammarProgress?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertProgress(row: GuestGrammarProgress)

    /** IDs of due grammar points, optionally filtered by level (joined to grammar_points for the filter). */
    @Query(
        """
        SELECT p.grammar_id FROM guest_grammar_progress p
        JOIN grammar_points g ON g.id = p.grammar_id
        WHERE p.next_review_at IS NOT NULL AND p.next_review_at <= :now
          AND (:level IS NULL OR g.jlpt_level = :level)
        ORDER BY p.next_review_at LIMIT :limit
        """,
    )
    /**
     * next_review_at and now are compared as text, so both must share one sortable format; rows
     * with NULL next_review_at are never due.
     */
    suspend fun dueIds(now: String, level: Int?, limit: Int): List<Long>

    @Query(
        """
        SELECT COUNT(*) FROM guest_grammar_progress p
        JOIN grammar_points g ON g.id = p.grammar_id
        WHERE p.next_review_at IS NOT NULL AND p.next_review_at <= :now
          AND (:level IS NULL OR g.jlpt_level = :level)
        """,
    )
    /**
     * Same filter as dueIds without the limit, so it can exceed the size of a dueIds list.
     */
    suspend fun dueCount(now: String, level: Int?): Int

    /**
     * Points with no progress row are not counted, and neither are rows still at status 'new'.
     */
    @Query("SELECT COUNT(*) FROM guest_grammar_progress WHERE status != 'new'")
    suspend fun practicedCount(): Int

    @Query(
        """
        SELECT g.jlpt_level AS level,
               COUNT(*) AS total,
               SUM(CASE WHEN p.status IS NOT NULL AND p.status != 'new' THEN 1 ELSE 0 END) AS practiced
        FROM grammar_points g
        LEFT JOIN guest_grammar_progress p ON p.grammar_id = g.id
        GROUP BY g.jlpt_level ORDER BY g.jlpt_level DESC
        """,
    )
    /**
     * LEFT JOIN keeps points without progress, whose NULL status adds to total but not practiced.
     * With one row per point, a level of 10 points with 3 reviewed and 2 at 'new' gives total 10,
     * practiced 3.
     */
    suspend fun levelSummary(): List<LevelSummaryRow>

    /**
     * Deletes every progress row, so progress returns null for all points and nothing is due.
     */
    @Query("DELETE FROM guest_grammar_progress")
    suspend fun clearProgress()
}
