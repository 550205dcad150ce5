/*
 * Room row for a follow-up item tied to a word, an optional confusable word and an error type,
 * keyed by a caller-supplied uuid and scheduled by a due_date string.
 */
package com.pelrefen.japanese.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The composite index leads with status, so queries that filter by status and then by due_date can
 * use it.
 */
@Entity(
    tableName = "error_interventions",
    indices = [Index(value = ["status", "due_date"])]
)
data class ErrorIntervention(
    @PrimaryKey val uuid: String,
    @ColumnInfo(name = "word_id") val wordId: Long,
    @ColumnInfo(name = "confusable_word_id") val confusableWordId: Long? = null,
    @ColumnInfo(name = "error_type") val errorType: String,
    @ColumnInfo(name = "due_date") val dueDate: String,
    val status: String = STATUS_PENDING,
    val attempts: Int = 0,
    @ColumnInfo(name = "created_at") val createdAt: String,
    @ColumnInfo(name = "resolved_at") val resolvedAt: String? = null,
    @ColumnInfo(name = "updated_at") val updatedAt: String,
    @ColumnInfo(name = "synced_at") val syncedAt: String? = null
) {
    /**
     * Allowed status values; new rows default to pending.
     */
    companion object {
        const val STATUS_PENDING = "pending"
        const val STATUS_DONE = "done"
        const val STATUS_DISMISSED = "dismissed"
    }
}
