/*
 * Holds one side's word data and derived display strings.
 */
package com.pelrefen.japanese.service

/** One side of a word relation. */
data class RelationSide(
    val id: Long,
    val kanji: String?,
    val kana: String,
    val level: String,
    val meaning: String,
    val partOfSpeech: String,
    val frequency: Int?,
) {
    val display: String get() = kanji?.takeIf(String::isNotBlank) ?: kana
    /**
     * Gives the kana only when kanji is non-blank and differs from the kana; otherwise null.
     */
    val reading: String? get() = kanji?.takeIf { it.isNotBlank() && it != kana }?.let { kana }
    /**
     * Keeps the first gloss before a full-width or ASCII semicolon.
     */
    val shortMeaning: String get() = meaning.split('；', ';').first().trim()
}
