package com.pelrefen.japanese.data.db.dao

import androidx.room.ColumnInfo

// Narrow row for error-pattern analysis: just the fields the analyzer
// reads. user_answer can hold free-typed user text.
data class ReviewLogErrorRow(
    @ColumnInfo(name = "client_occurred_at") val occurredAt: String,
    @ColumnInfo(name = "error_type") val errorType: String?,
    @ColumnInfo(name = "user_answer") val userAnswer: String?,
    val verdict: String
)
