/*
 * Links one content_id, mapped to contentId, to a dimension name.
 */
package com.pelrefen.japanese.data.db.dao

import androidx.room.ColumnInfo

data class MemoryUnitDimensionRow(
    @ColumnInfo(name = "content_id") val contentId: Long,
    val dimension: String,
)
