/*
 * Room entity for the grammar_lessons table, keyed by grammar_id, so each grammar entry has at
 * most one lesson row. Rows are grouped by cluster_id and placed within the cluster by
 * cluster_order, which the composite index serves, while lesson_order is left unindexed.
 */
package com.pelrefen.japanese.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "grammar_lessons",
    indices = [Index("cluster_id", "cluster_order")],
)
data class GrammarLessonEntity(
    @PrimaryKey
    @ColumnInfo(name = "grammar_id")            val grammarId: Long,
    @ColumnInfo(name = "cluster_id")            val clusterId: Long,
    @ColumnInfo(name = "cluster_order")         val clusterOrder: Int,
    @ColumnInfo(name = "lesson_order")          val lessonOrder: Int,
    val nuance: String?,
    @ColumnInfo(name = "constraint_subject")    val constraintSubject: String?,
    @ColumnInfo(name = "constraint_predicate")  val constraintPredicate: String?,
    val register: String?,
    val collocation: String?,
    @ColumnInfo(name = "only_feature")          val onlyFeature: String?,
)
