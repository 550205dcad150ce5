/*
 * Room data access for error_interventions, the queue of follow-up drills created after a wrong
 * answer, plus the review_log and memory_units reads that decide when an intervention is settled
 * and which dimensions of a word are active. Dates and timestamps are text; due checks compare
 * them as strings. synced_at NULL marks a row that still has to be uploaded.
 */
package com.pelrefen.japanese.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.pelrefen.japanese.data.db.entity.ErrorIntervention

/**
 * Queue reads match the literal status 'pending', so a row leaves the due list, the due count and
 * the per-word lookups as soon as resolve writes any other status.
 */
@Dao
interface ErrorInterventionDao {

    /**
     * With REPLACE, a row that collides on a unique key is deleted and the new one written, so the
     * same call serves first inserts and whole-row rewrites.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: ErrorIntervention)

    /**
     * Due means due_date at or before today by text comparison, so both must share one sortable
     * format; equal due dates fall back to created_at, oldest first.
     */
    @Query("SELECT * FROM error_interventions WHERE status = 'pending' AND due_date <= :today ORDER BY due_date, created_at LIMIT :limit")
    suspend fun due(today: String, limit: Int): List<ErrorIntervention>

    /**
     * Same filter as due but with no limit, so the count can be larger than the list due returns
     * for the same day.
     */
    @Query("SELECT COUNT(*) FROM error_interventions WHERE status = 'pending' AND due_date <= :today")
    suspend fun dueCount(today: String): Int

    /**
     * There is no ORDER BY, so when a word has several pending rows the one returned is whichever
     * SQLite reads first.
     */
    @Query("SELECT * FROM error_interventions WHERE word_id = :wordId AND status = 'pending' LIMIT 1")
    suspend fun pendingForWord(wordId: Long): ErrorIntervention?

    @Query("SELECT * FROM error_interventions WHERE word_id = :wordId AND error_type = :errorType AND status = 'pending' AND (confusable_word_id = :confusableWordId OR (confusable_word_id IS NULL AND :confusableWordId IS NULL)) LIMIT 1")
    suspend fun pendingForError(wordId: Long, errorType: String, confusableWordId: Long?): ErrorIntervention?

    @Query("SELECT * FROM error_interventions WHERE uuid = :uuid")
    suspend fun byUuid(uuid: String): ErrorIntervention?

    @Query("SELECT * FROM error_interventions WHERE synced_at IS NULL ORDER BY updated_at LIMIT :limit")
    suspend fun pendingForSync(limit: Int): List<ErrorIntervention>

    /**
     * Covers every status, not only pending rows.
     */
    @Query("SELECT * FROM error_interventions ORDER BY created_at DESC LIMIT :limit")
    suspend fun recent(limit: Int): List<ErrorIntervention>

    // 某词自 since 起、针对该干预（或未标记 prompt_ref）的正确作答时间
    @Query("""
        SELECT client_occurred_at FROM review_log
        WHERE content_type = 'word' AND content_id = :wordId AND question_type = 'intervention'
          AND verdict = 'correct' AND client_occurred_at >= :since
          AND (prompt_ref = :promptRef OR prompt_ref IS NULL)
    """)
    /**
     * A NULL prompt_ref also counts as a match. Here since is compared as plain text, unlike the
     * julianday comparison in recentErrorsForWord, and the times come back unordered.
     */
    suspend fun correctInterventionTimes(wordId: Long, since: String, promptRef: String): List<String>

    // 某词自 since 起的错误作答，按时间升序
    @Query("""
        SELECT client_occurred_at, error_type, user_answer, verdict FROM review_log
        WHERE content_type = 'word' AND content_id = :wordId
          AND verdict = 'wrong' AND julianday(client_occurred_at) >= julianday(:since)
        ORDER BY client_occurred_at
    """)
    /**
     * julianday lets timestamps written in different valid formats compare by time; a value
     * julianday cannot parse gives NULL, and that row is left out.
     */
    suspend fun recentErrorsForWord(wordId: Long, since: String): List<ReviewLogErrorRow>

    // 疲劳检测：since 起 app 内非短语的作答
    @Query("""
        SELECT question_type, state_before, verdict, client_occurred_at, hint_used FROM review_log
        WHERE content_type != 'phrase' AND client_occurred_at >= :since AND surface = 'app'
    """)
    /**
     * There is no ORDER BY, and since is compared as text, so it has to use the same timestamp
     * format that review_log stores.
     */
    suspend fun fatigueRows(since: String): List<ReviewLogFatigueRow>

    /**
     * Empty list when the word has no active memory unit.
     */
    @Query("SELECT dimension FROM memory_units WHERE content_type = 'word' AND content_id = :contentId AND is_active = 1")
    suspend fun activeDimensions(contentId: Long): List<String>

    /**
     * One row per active unit rather than per word, so callers group the rows by content_id to get
     * each word's dimensions.
     */
    @Query("SELECT content_id, dimension FROM memory_units WHERE content_type = 'word' AND content_id IN (:contentIds) AND is_active = 1")
    suspend fun activeDimensionsFor(contentIds: List<Long>): List<MemoryUnitDimensionRow>

    /**
     * No time bound and no ordering; NULL error types are dropped and duplicates collapse to one
     * entry.
     */
    @Query("SELECT DISTINCT error_type FROM review_log WHERE content_type = 'word' AND content_id = :contentId AND error_type IS NOT NULL")
    suspend fun errorTypesFor(contentId: Long): List<String>

    // 某词某维度的近期作答，最新在前
    @Query("""
        SELECT client_occurred_at, verdict FROM review_log
        WHERE content_type = 'word' AND content_id = :contentId AND dimension = :dimension
        ORDER BY client_occurred_at DESC LIMIT :limit
    """)
    /**
     * With the default limit of 10, a word with 25 logged answers in this dimension returns only
     * its 10 newest.
     */
    suspend fun recentForDimension(contentId: Long, dimension: String, limit: Int = 10): List<ReviewLogDimensionRow>

    /**
     * Each call adds one to attempts and clears synced_at, so pendingForSync returns the row
     * again; a null resolvedAt writes NULL.
     */
    @Query("UPDATE error_interventions SET status = :status, attempts = attempts + 1, resolved_at = :resolvedAt, updated_at = :updatedAt, synced_at = NULL WHERE uuid = :uuid")
    suspend fun resolve(uuid: String, status: String, resolvedAt: String?, updatedAt: String)

    /**
     * The guard skips a row updated after at, so an edit saved during the upload stays pending:
     * updated_at 10:05 with at 10:00 keeps synced_at NULL.
     */
    @Query("UPDATE error_interventions SET synced_at = :at WHERE uuid IN (:uuids) AND julianday(updated_at) <= julianday(:at)")
    suspend fun markSynced(uuids: List<String>, at: String)

    /**
     * Stamps only when updated_at still equals the uploaded snapshot exactly as text; if resolve
     * has since written a different updated_at, nothing is stamped and the row stays pending.
     */
    @Query("UPDATE error_interventions SET synced_at=:at WHERE uuid=:uuid AND updated_at=:snapshotUpdatedAt")
    suspend fun markSnapshotSynced(uuid: String, snapshotUpdatedAt: String, at: String)
}
