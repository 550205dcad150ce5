package com.pelrefen.japanese.data.db

/** A homophonic kanji and its level. */
data class KanjiHomophone(
    val other: String,
    val otherLevel: String?
)
