/*
 * Word row whose jlpt_level and primary_meaning columns map onto the shorter level and meaning
 * properties.
 */
package com.pelrefen.japanese.data.db.dao

import androidx.room.ColumnInfo

/**
 * For example, a meaning of "a；b; c" gives shortMeaning "a".
 */
data class HomophoneRow(
    val id: Long,
    val kanji: String,
    val kana: String,
    @ColumnInfo(name = "jlpt_level") val level: String,
    @ColumnInfo(name = "primary_meaning") val meaning: String,
    val frequency: Int?,
) {
    // First meaning before a full-width or ASCII semicolon.
    val shortMeaning: String get() = meaning.split('；', ';').first().trim()
}
