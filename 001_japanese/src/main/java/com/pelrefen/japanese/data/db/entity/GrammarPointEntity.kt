package com.pelrefen.japanese.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The composite index on jlpt_level then sort_order serves queries that filter by level and order
 * by sort_order.
 */
@Entity(
    tableName = "grammar_points",
    indices = [
        Index("jlpt_level", "sort_order")
    ]
)
data class GrammarPointEntity(
    @PrimaryKey val id: Long,
    @ColumnInfo(name = "grammar_code") val grammarCode: String?,
    @ColumnInfo(name = "jlpt_level") val jlptLevel: Int,
    @ColumnInfo(name = "name_ja") val nameJa: String,
    @ColumnInfo(name = "name_cn") val nameCn: String,
    @ColumnInfo(name = "grammar_type") val grammarType: String?,
    @ColumnInfo(name = "connection_pattern") val connectionPattern: String?,
    @ColumnInfo(name = "short_explanation") val shortExplanation: String,
    @ColumnInfo(name = "detailed_explanation") val detailedExplanation: String?,
    @ColumnInfo(name = "usage_notes") val usageNotes: String?,
    @ColumnInfo(name = "common_mistakes") val commonMistakes: String?,
    @ColumnInfo(name = "sort_order") val sortOrder: Int
)
