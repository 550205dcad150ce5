/*
 * Room entity for grammar_minimal_pairs: each row is a contrast sentence in a cluster, ordered by
 * seq, with every text column non-null. The (cluster_id, seq) index serves ordered reads per
 * cluster.
 */
package com.pelrefen.japanese.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "grammar_minimal_pairs",
    indices  = [Index("cluster_id", "seq")],
)
data class GrammarMinimalPairEntity(
    @PrimaryKey val id: Long,
    @ColumnInfo(name = "cluster_id") val clusterId: Long,
    val seq: Int,
    val sentence: String,
    @ColumnInfo(name = "sentence_cn") val sentenceCn: String,
    val fits: String,
    @ColumnInfo(name = "not_fits") val notFits: String,
    val why: String,
)
