/*
 * Room entity for grammar_confusions, which links a grammar id to a related grammar id with an
 * integer rank.
 */
package com.pelrefen.japanese.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * The composite key allows only one row per ordered pair, so (1, 2) and (2, 1) are separate rows.
 */
@Entity(
    tableName = "grammar_confusions",
    primaryKeys = ["grammar_id", "related_id"],
)
data class GrammarConfusionEntity(
    @ColumnInfo(name = "grammar_id") val grammarId: Long,
    @ColumnInfo(name = "related_id") val relatedId: Long,
    @ColumnInfo(name = "rank") val rank: Int,
)
