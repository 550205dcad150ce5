/*
 * Holds one vocabulary entry: word, kana reading and meaning.
 */
package com.pelrefen.japanese.data.exam

data class StoryWord(
    val word: String,
    val kana: String,
    val meaning: String
)
