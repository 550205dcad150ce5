/*
 * Room entity for grammar_distinctions, which stores the difference text between two grammar ids
 * within a cluster.
 */
package com.pelrefen.japanese.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * The key is the ordered pair (a_id, b_id) only, so cluster_id does not make a pair unique.
 */
@Entity(
    tableName = "grammar_distinctions",
    primaryKeys = ["a_id", "b_id"],
)
data class GrammarDistinctionEntity(
    @ColumnInfo(name = "cluster_id") val clusterId: Long,
    @ColumnInfo(name = "a_id") val aId: Long,
    @ColumnInfo(name = "b_id") val bId: Long,
    val difference: String,
    val dimension: String?,
)
