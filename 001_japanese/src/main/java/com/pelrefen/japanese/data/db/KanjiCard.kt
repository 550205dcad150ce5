/*
 * Everything the kanji card shows for one character: level, stroke count, all on and kun
 * readings, and the readings grouped with the words and homophones under each.
 */
package com.pelrefen.japanese.data.db

data class KanjiCard(
    val kanji: Char,
    val level: String?,
    val strokes: Int?,
    val wordCount: Int,
    val onAll: String,
    val kunAll: String,
    val groups: List<KanjiReadingGroup>,
)
