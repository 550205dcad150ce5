/*
 * Stores a directed, typed link from one Word row to another as a Room table row, deleted
 * automatically when either linked Word is deleted.
 */
package com.pelrefen.japanese.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/**
 * The composite key allows one row per ordered pair, so (a, b) and (b, a) are separate rows but
 * one pair cannot hold two relation types. The related_word_id column gets its own index because
 * the key already covers lookups by word_id.
 */
@Entity(
    tableName = "word_relations",
    primaryKeys = ["word_id", "related_word_id"],
    foreignKeys = [
        ForeignKey(
            entity = Word::class,
            parentColumns = ["id"],
            childColumns = ["word_id"],
            onDelete = ForeignKey.CASCADE
        ),
        ForeignKey(
            entity = Word::class,
            parentColumns = ["id"],
            childColumns = ["related_word_id"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index(value = ["related_word_id"])]
)
data class WordRelation(
    @ColumnInfo(name = "word_id") val wordId: Long,
    @ColumnInfo(name = "related_word_id") val relatedWordId: Long,
    @ColumnInfo(name = "relation_type") val relationType: String,
    @ColumnInfo(name = "sort_order") val sortOrder: Int = 0
)
