/*
 * Pairs a kanji spelling with its kana reading, both as strings.
 */
package com.pelrefen.japanese.data.db.dao

data class KanjiReadingPair(val kanji: String, val kana: String)
