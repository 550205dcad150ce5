/*
 * Room entity holding one meaning row per word, linked by word_id to Word. Deleting a Word
 * cascades and removes its meanings, and the word_id index supports fetching all meanings of one
 * word.
 */
package com.pelrefen.japanese.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 日语词的多条释义。
 */
@Entity(
    tableName = "word_meanings",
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
/**
 * An id of 0 lets Room assign the key on insert. The shown code does not enforce a single
 * isPrimary row or distinct sortOrder values per word.
 */
data class WordMeaning(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0L,
    @ColumnInfo(name = "word_id") val wordId: Long,
    val meaning: String,
    @ColumnInfo(name = "meaning_ja") val meaningJa: String?,
    @ColumnInfo(name = "part_of_speech") val partOfSpeech: String?,
    @ColumnInfo(name = "sort_order") val sortOrder: Int = 0,
    @ColumnInfo(name = "is_primary") val isPrimary: Boolean = false
)
