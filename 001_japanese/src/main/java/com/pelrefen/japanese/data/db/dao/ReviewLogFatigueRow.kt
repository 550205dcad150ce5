package com.pelrefen.japanese.data.db.dao

import androidx.room.ColumnInfo

// Narrow row for fatigue detection: one answer plus the context stored on
// the log row with it. state_before is the memory-unit snapshot taken when
// the answer was logged.
data class ReviewLogFatigueRow(
    @ColumnInfo(name = "question_type") val questionType: String,
    @ColumnInfo(name = "state_before") val stateBefore: String?,
    val verdict: String,
    @ColumnInfo(name = "client_occurred_at") val occurredAt: String,
    @ColumnInfo(name = "hint_used") val hintUsed: Boolean = false
)
