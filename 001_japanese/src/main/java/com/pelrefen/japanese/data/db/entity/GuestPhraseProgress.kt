/*
 * Room entity for the guest learner's progress on one scene phrase, keyed by phrase_id. The table
 * is also created by raw SQL with column defaults, which the ColumnInfo defaults here mirror.
 */
package com.pelrefen.japanese.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.time.LocalDateTime

/**
 * 访客场景短语进度。
 */
@Entity(
    tableName = "guest_phrase_progress",
    indices = [Index(value = ["next_review_at"], name = "idx_phrase_progress_due")]
)
data class GuestPhraseProgress(
    @PrimaryKey @ColumnInfo(name = "phrase_id") val phraseId: Long,
    @ColumnInfo(defaultValue = "new") val status: String = "new",
    @ColumnInfo(name = "ease_factor", defaultValue = "2.5") val easeFactor: Double = 2.5,
    @ColumnInfo(name = "interval_days", defaultValue = "0") val intervalDays: Int = 0,
    @ColumnInfo(defaultValue = "0") val repetitions: Int = 0,
    val stability: Double? = null,
    val difficulty: Double? = null,
    @ColumnInfo(defaultValue = "0") val lapses: Int = 0,
    @ColumnInfo(name = "last_reviewed_at") val lastReviewedAt: String? = null,
    @ColumnInfo(name = "next_review_at") val nextReviewAt: String? = null,
    @ColumnInfo(name = "created_at") val createdAt: String,
    @ColumnInfo(name = "updated_at") val updatedAt: String,
    @ColumnInfo(name = "synced_at") val syncedAt: String? = null,
) {
    /**
     * Due when no next review is stored, or when the stored ISO local date-time is at or before
     * [at]. A value that does not parse counts as due.
     */
    fun isDue(at: LocalDateTime): Boolean {
        val due = nextReviewAt ?: return true
        return runCatching { !LocalDateTime.parse(due).isAfter(at) }.getOrDefault(true)
    }
}
