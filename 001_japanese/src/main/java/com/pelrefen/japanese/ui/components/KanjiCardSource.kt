/*
 * Pairs a word id with its headword text, as a value compared by both fields.
 */
package com.pelrefen.japanese.ui.components

data class KanjiCardSource(val wordId: Long, val headword: String)
