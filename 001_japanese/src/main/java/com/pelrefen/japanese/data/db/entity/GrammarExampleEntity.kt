/*
 * Room entity for the grammar_examples table: each row is one example sentence attached to a
 * grammar entry through grammar_id, with seq giving its place; the composite index on (grammar_id,
 * seq) serves lookups by grammar_id sorted by seq.
 */
package com.pelrefen.japanese.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "grammar_examples",
    indices  = [Index("grammar_id", "seq")],
)
data class GrammarExampleEntity(
    @PrimaryKey val id: Long,
    @ColumnInfo(name = "grammar_id")        val grammarId: Long,
    val seq: Int,
    @ColumnInfo(name = "sentence_ja")       val sentenceJa: String,
    @ColumnInfo(name = "sentence_reading")  val sentenceReading: String?,
    @ColumnInfo(name = "sentence_cn")       val sentenceCn: String,
    @ColumnInfo(name = "highlight_start")   val highlightStart: Int?,
    @ColumnInfo(name = "highlight_end")     val highlightEnd: Int?,
    @ColumnInfo(name = "is_core")           val isCore: Boolean,
    @ColumnInfo(name = "audio_file")        val audioFile: String?,
)
