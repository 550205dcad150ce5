/*
 * Per-level count row; the jlpt_level and due_count columns map onto level and count.
 */
package com.pelrefen.japanese.data.db.dao

import androidx.room.ColumnInfo

data class LevelDueRow(
    @ColumnInfo(name = "jlpt_level") val level: String,
    @ColumnInfo(name = "due_count") val count: Int,
)
