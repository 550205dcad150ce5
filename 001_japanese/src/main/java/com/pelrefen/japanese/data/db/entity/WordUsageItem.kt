/*
 * Holds one example sentence for a Word in Japanese, kana and Chinese, marked as correct or
 * incorrect usage, and deleted along with its Word.
 */
package com.pelrefen.japanese.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "word_usage_items",
    foreignKeys = [ForeignKey(
        entity = Word::class,
        parentColumns = ["id"],
        childColumns = ["word_id"],
        onDelete = ForeignKey.CASCADE
    )],
    indices = [Index("word_id")]
)
/**
 * An id of 0 lets Room generate the key on insert. errorKind, explanation and fix are nullable so
 * a row can omit them. Rows inserted without sortOrder all get 0 and tie when ordered.
 */
data class WordUsageItem(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "word_id") val wordId: Long,
    @ColumnInfo(name = "is_correct") val isCorrect: Boolean,
    @ColumnInfo(name = "sentence_ja") val sentenceJa: String,
    @ColumnInfo(name = "sentence_kana") val sentenceKana: String,
    @ColumnInfo(name = "sentence_zh") val sentenceZh: String,
    @ColumnInfo(name = "error_kind") val errorKind: String?,
    val explanation: String?,
    val fix: String?,
    @ColumnInfo(name = "sort_order") val sortOrder: Int = 0
)
