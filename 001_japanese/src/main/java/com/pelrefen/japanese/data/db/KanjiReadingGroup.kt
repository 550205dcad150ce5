package com.pelrefen.japanese.data.db

/** Homophones and containing words grouped under one reading. */
data class KanjiReadingGroup(
    val reading: String,
    val kind: KanjiReadingKind,
    val label: String,
    val wordCount: Int,
    val words: List<KanjiWordEntry>,
    val homophones: List<KanjiHomophone>
)
