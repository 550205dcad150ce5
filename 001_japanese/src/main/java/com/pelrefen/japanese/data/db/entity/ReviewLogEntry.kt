/*
 * Defines the Room table review_log, where each row records one answered review of a memory unit
 * with its verdict, raw and normalized ratings, scheduling state before and after, and the app,
 * scheduler and grading versions in force.
 */
package com.pelrefen.japanese.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The composite index serves lookups of one memory unit's entries ordered by client_occurred_at,
 * and because that column is text the ordering is by string comparison. The synced_at index serves
 * filtering on sync time.
 */
@Entity(
    tableName = "review_log",
    indices = [
        Index(value = ["memory_unit_id", "client_occurred_at"]),
        Index("synced_at"),
    ],
)
/**
 * uuid is the primary key, so inserting a second entry with the same uuid conflicts and is
 * resolved by the inserting DAO's conflict strategy. schedulerApplied defaults to true both in
 * Kotlin and in SQL, where Room stores a Boolean as the integer 1 or 0.
 */
data class ReviewLogEntry(
    @PrimaryKey
    val uuid: String,
    @ColumnInfo(name = "user_id")
    val userId: String?,
    @ColumnInfo(name = "device_id")
    val deviceId: String,
    val platform: String,
    @ColumnInfo(name = "client_seq")
    val clientSeq: Long,
    @ColumnInfo(name = "memory_unit_id")
    val memoryUnitId: String,
    @ColumnInfo(name = "content_type")
    val contentType: String = "word",
    @ColumnInfo(name = "content_id")
    val contentId: Long,
    val dimension: String,
    @ColumnInfo(name = "session_id")
    val sessionId: String?,
    @ColumnInfo(name = "client_occurred_at")
    val clientOccurredAt: String,
    @ColumnInfo(name = "server_received_at")
    val serverReceivedAt: String? = null,
    @ColumnInfo(name = "question_type")
    val questionType: String,
    @ColumnInfo(name = "prompt_ref")
    val promptRef: String?,
    @ColumnInfo(name = "user_answer")
    val userAnswer: String?,
    @ColumnInfo(name = "correct_answer")
    val correctAnswer: String?,
    val verdict: String,
    @ColumnInfo(name = "raw_rating")
    val rawRating: Int,
    @ColumnInfo(name = "normalized_rating")
    val normalizedRating: Int,
    val surface: String,
    @ColumnInfo(name = "latency_ms")
    val latencyMs: Int?,
    @ColumnInfo(name = "hint_used")
    val hintUsed: Boolean,
    @ColumnInfo(name = "state_before")
    val stateBefore: String?,
    @ColumnInfo(name = "state_after")
    val stateAfter: String?,
    @ColumnInfo(name = "app_version")
    val appVersion: String,
    @ColumnInfo(name = "scheduler_version")
    val schedulerVersion: String,
    @ColumnInfo(name = "grading_version")
    val gradingVersion: String,
    @ColumnInfo(name = "experiment_id")
    val experimentId: String? = null,
    val variant: String? = null,
    @ColumnInfo(name = "error_type")
    val errorType: String? = null,
    @ColumnInfo(name = "synced_at")
    val syncedAt: String? = null,
    /**
     * 调度是否已应用到 memory_unit，默认 `true`。
     */
    @ColumnInfo(name = "scheduler_applied", defaultValue = "1")
    val schedulerApplied: Boolean = true,
) {
    // Because it is const, GRADING_VERSION is inlined at each use site at compile time.
    companion object {
        // 评分规则的版本标识。
        const val GRADING_VERSION = "rating-v1"
    }
}
