/*
 * Room entity holding the example sentences of a word, linked by word_id to Word. Deleting a Word
 * cascades and removes its examples, and the word_id index supports fetching one word's examples.
 */
package com.pelrefen.japanese.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 日语词的例句（日文、假名读法、中文译文，可带音频）。
 */
@Entity(
    tableName = "word_examples",
    foreignKeys = [
        ForeignKey(
            entity = Word::class,
            parentColumns = ["id"],
            childColumns = ["word_id"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index("word_id")]
)
data class WordExample(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0L,
    @ColumnInfo(name = "word_id") val wordId: Long,
    @ColumnInfo(name = "sentence_ja") val sentenceJa: String,
    @ColumnInfo(name = "sentence_kana") val sentenceKana: String,
    @ColumnInfo(name = "sentence_zh") val sentenceZh: String,
    @ColumnInfo(name = "audio_url") val audioUrl: String? = null,
    @ColumnInfo(name = "sort_order") val sortOrder: Int = 0
)
