/*
 * Holds one looked-up word: its text, optional kanji and romaji, required kana, part of speech,
 * meanings and source.
 */
package com.pelrefen.japanese.data.api

data class WordLookupResponse(
    val text: String,
    val kanji: String?,
    val kana: String,
    val romaji: String?,
    val part_of_speech: String?,
    val primary_meaning: String,
    val extra_meanings: List<String>,
    val source: String,
    val deinflect_reason: String?,
) {
    /**
     * These camelCase getters only return the snake_case properties and hold no separate state.
     */
    val partOfSpeech: String? get() = part_of_speech
    val primaryMeaning: String get() = primary_meaning
    val extraMeanings: List<String> get() = extra_meanings
    val deinflectReason: String? get() = deinflect_reason
}
