/*
 * Holds a word's id, its text and an optional level.
 */
package com.pelrefen.japanese.data.db

data class KanjiWordEntry(
    val wordId: Long,
    val actual: String,
    val level: String?,
)
