/*
 * Answer-log rows are stored here and driven through upload. Answers are inserted, then read back
 * oldest-first by client_seq in capped batches, with word answers and grammar/phrase answers read
 * separately. A batch is then stamped with a sync time by uuid. Rows whose synced_at is NULL count
 * as outstanding, so markSynced is what removes them from every pending query. The same interface
 * also finds and creates memory_units rows.
 */
package com.pelrefen.japanese.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.pelrefen.japanese.data.db.entity.MemoryUnit
import com.pelrefen.japanese.data.db.entity.ReviewLogEntry

/**
 * Queries touch both review_log and memory_units.
 */
@Dao
interface ReviewLogDao {

    // Earliest client-side answer timestamp in the log (NULL when empty).
    @Query("SELECT MIN(client_occurred_at) FROM review_log")
    suspend fun earliestOccurredAt(): String?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(entry: ReviewLogEntry)

    /**
     * This query returns only word rows. The limit caps one batch, and the client_seq order sends
     * earlier answers first.
     */
    @Query("SELECT * FROM review_log WHERE synced_at IS NULL AND content_type = 'word' ORDER BY client_seq LIMIT :limit")
    suspend fun pending(limit: Int): List<ReviewLogEntry>

    // Unsynced grammar + phrase answers, fetched separately from word answers.
    @Query("SELECT * FROM review_log WHERE synced_at IS NULL AND content_type IN ('grammar','phrase') ORDER BY client_seq LIMIT :limit")
    suspend fun pendingContent(limit: Int): List<ReviewLogEntry>

    // Outstanding (unsynced) answer-log entries for one unit.
    @Query("SELECT COUNT(*) FROM review_log WHERE synced_at IS NULL AND content_type = :type AND content_id = :id")
    suspend fun pendingCount(type: String, id: Long): Int

    /**
     * After this update, the matched rows drop out of pending, pendingContent and pendingCount.
     * Uuids not in the table are skipped silently.
     */
    @Query("UPDATE review_log SET synced_at = :at WHERE uuid IN (:uuids)")
    suspend fun markSynced(uuids: List<String>, at: String)

    /**
     * The count covers synced and unsynced rows alike.
     */
    @Query("SELECT COUNT(*) FROM review_log")
    suspend fun count(): Int

    // Looks up a memory unit by content_type + content_id + dimension;
    // content_type defaults to "word".
    @Query("SELECT id FROM memory_units WHERE content_type = :contentType AND content_id = :contentId AND dimension = :dimension LIMIT 1")
    suspend fun unitId(contentId: Long, dimension: String, contentType: String = "word"): String?

    // IGNORE keeps an already existing unit row untouched.
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertUnit(unit: MemoryUnit)

}
