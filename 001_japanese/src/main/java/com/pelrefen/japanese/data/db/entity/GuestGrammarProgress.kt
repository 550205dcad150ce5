/*
 * Room entity for the guest learner's progress on one grammar point, keyed by grammar_id. It keeps
 * both SM-2 values (ease, interval, repetitions) and the FSRS pair (stability, difficulty), plus
 * lapse and relearn counters and the cursor into the point's examples.
 */
package com.pelrefen.japanese.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 访客语法进度。新行只需 grammarId 与两个时间戳，其余取默认值。
 */
@Entity(
    tableName = "guest_grammar_progress",
    indices = [Index(value = ["next_review_at"])]
)
data class GuestGrammarProgress(
    @PrimaryKey @ColumnInfo(name = "grammar_id") val grammarId: Long,
    val status: String = "new",
    @ColumnInfo(name = "ease_factor") val easeFactor: Double = 2.5,
    @ColumnInfo(name = "interval_days") val intervalDays: Int = 0,
    val repetitions: Int = 0,
    val stability: Double? = null,
    val difficulty: Double? = null,
    val lapses: Int = 0,
    @ColumnInfo(name = "relearn_sessions") val relearnSessions: Int = 0,
    @ColumnInfo(name = "example_cursor") val exampleCursor: Int = 0,
    @ColumnInfo(name = "last_reviewed_at") val lastReviewedAt: String? = null,
    @ColumnInfo(name = "next_review_at") val nextReviewAt: String? = null,
    @ColumnInfo(name = "created_at") val createdAt: String,
    @ColumnInfo(name = "updated_at") val updatedAt: String,
    @ColumnInfo(name = "synced_at") val syncedAt: String? = null,
)
