/*
 * Room entity for a learner's own word list. The sync columns (uuid, updated_at, deleted_at,
 * source, synced_at) stay null for lists that have never been synced; deleted_at marks a
 * soft-deleted list.
 */
package com.pelrefen.japanese.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 用户自建词表。
 */
@Entity(tableName = "word_lists")
data class WordList(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val icon: String? = null,
    @ColumnInfo(name = "sort_order") val sortOrder: Int = 0,
    @ColumnInfo(name = "created_at") val createdAt: String,
    val uuid: String? = null,
    @ColumnInfo(name = "updated_at") val updatedAt: String? = null,
    @ColumnInfo(name = "deleted_at") val deletedAt: String? = null,
    val source: String? = null,
    @ColumnInfo(name = "synced_at") val syncedAt: String? = null,
)
