package com.pelrefen.japanese.data.db.dao

import androidx.room.ColumnInfo

// Narrow review-log row: one answer's verdict plus its timestamp.
data class ReviewLogDimensionRow(
    @ColumnInfo(name = "client_occurred_at") val occurredAt: String,
    val verdict: String
)
