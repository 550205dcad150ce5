package com.pelrefen.japanese.data.db

/** A kanji inside a word, with its reading, reading kind and actual reading. */
data class KanjiInWord(
    val kanji: Char,
    val reading: String,
    val kind: KanjiReadingKind,
    val actual: String
)
