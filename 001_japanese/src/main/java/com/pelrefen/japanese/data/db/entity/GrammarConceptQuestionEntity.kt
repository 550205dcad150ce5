/*
 * Room entity for grammar_concept_questions, where each row is one question tied to a grammar id,
 * with its options string, integer answer and explanation.
 */
package com.pelrefen.japanese.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The composite index on (grammar_id, seq) serves lookups of one grammar's questions, with seq as
 * the second column.
 */
@Entity(
    tableName = "grammar_concept_questions",
    indices = [Index(value = ["grammar_id", "seq"])],
)
data class GrammarConceptQuestionEntity(
    @PrimaryKey val id: Long,
    @ColumnInfo(name = "grammar_id") val grammarId: Long,
    val seq: Int,
    val kind: String,
    val question: String,
    val options: String,
    val answer: Int,
    val why: String,
)
