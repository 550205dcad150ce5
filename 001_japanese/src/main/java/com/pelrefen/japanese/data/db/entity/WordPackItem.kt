/*
 * Room join table linking packs to words. The composite primary key stops the same word being
 * added to one pack twice. Deleting either the pack or the word cascades and removes the link row.
 */
package com.pelrefen.japanese.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/**
 * 词库与词的多对多关联（复合主键）。
 */
@Entity(
    tableName = "word_pack_items",
    primaryKeys = ["pack_id", "word_id"],
    foreignKeys = [
        ForeignKey(
            entity = WordPack::class,
            parentColumns = ["id"],
            childColumns = ["pack_id"],
            onDelete = ForeignKey.CASCADE
        ),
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
 * The primary key index starts with pack_id and serves lookups by pack. The separate word_id index
 * serves the reverse lookup, finding the packs that contain a word.
 */
data class WordPackItem(
    @ColumnInfo(name = "pack_id") val packId: Long,
    @ColumnInfo(name = "word_id") val wordId: Long
)
