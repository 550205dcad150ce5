/*
 * A word found by the remote lookup service rather than in the built-in dictionary.
 */
package com.pelrefen.japanese.service

data class ExternalLookupWord(
    val text: String,
    val kanji: String?,
    val kana: String,
    val romaji: String?,
    val partOfSpeech: String?,
    val primaryMeaning: String,
    val extraMeanings: List<String>,
    val source: String,
    val deinflectReason: String?,
) {
    /** 有汉字写法时显示汉字，否则显示假名。 */
    val displayWord: String get() = kanji?.takeIf { it.isNotBlank() } ?: kana
}
