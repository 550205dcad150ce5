/*
 * Pairs a kanji string with its level, which is held as text.
 */
package com.pelrefen.japanese.data.db.dao

data class KanjiLevel(val kanji: String, val level: String)
