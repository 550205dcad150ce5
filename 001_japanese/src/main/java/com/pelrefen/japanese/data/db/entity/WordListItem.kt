/*
 * Room entity for one word in a word list. Deleting the list cascades to its items; the unique
 * (list_id, word_id) index keeps a word at most once per list, and deleted_at marks a soft delete.
 */
package com.pelrefen.japanese.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import java.time.LocalDateTime

/**
 * 词表条目。addedAt 缺省时取当前本地时间（ISO 格式）。
 */
@Entity(
    tableName = "word_list_items",
    foreignKeys = [
        ForeignKey(
            entity = WordList::class,
            parentColumns = ["id"],
            childColumns = ["list_id"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [
        Index("list_id"),
        Index(value = ["list_id", "word_id"], unique = true),
    ]
)
data class WordListItem(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "list_id") val listId: Long,
    @ColumnInfo(name = "word_id") val wordId: Long,
    @ColumnInfo(name = "added_at") val addedAt: String = LocalDateTime.now().toString(),
    @ColumnInfo(name = "updated_at") val updatedAt: String? = null,
    @ColumnInfo(name = "deleted_at") val deletedAt: String? = null,
)
