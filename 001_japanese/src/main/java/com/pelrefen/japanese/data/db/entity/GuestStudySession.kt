/*
 * Room entity for one finished study session of the guest learner: its mode, level, counts and
 * duration, with start and end times as text.
 */
package com.pelrefen.japanese.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 访客学习会话记录。
 */
@Entity(
    tableName = "guest_study_sessions",
    indices = [
        Index(value = ["started_at"]),
        Index(value = ["mode"]),
    ]
)
data class GuestStudySession(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "session_id") val sessionId: String,
    val mode: String,
    @ColumnInfo(name = "jlpt_level") val jlptLevel: String? = null,
    @ColumnInfo(name = "words_studied") val wordsStudied: Int = 0,
    @ColumnInfo(name = "correct_count") val correctCount: Int = 0,
    @ColumnInfo(name = "incorrect_count") val incorrectCount: Int = 0,
    @ColumnInfo(name = "duration_seconds") val durationSeconds: Int = 0,
    @ColumnInfo(name = "started_at") val startedAt: String,
    @ColumnInfo(name = "ended_at") val endedAt: String,
)
