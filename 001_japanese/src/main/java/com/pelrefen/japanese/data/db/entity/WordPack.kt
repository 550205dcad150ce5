package com.pelrefen.japanese.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 词库（商品包）。
 */
@Entity(tableName = "word_packs")
data class WordPack(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0L,
    val name: String,
    val category: String,
    val description: String?,
    @ColumnInfo(name = "price_cny") val priceCny: Double?,
    @ColumnInfo(name = "is_free") val isFree: Boolean = true,
    @ColumnInfo(name = "word_count") val wordCount: Int = 0,
    @ColumnInfo(name = "icon_emoji") val iconEmoji: String?
)
