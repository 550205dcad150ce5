package com.pelrefen.japanese.data.exam

/** Single example in a grammar card. */
data class GrammarCardExample(
    val sentence: String? = null,
    val translation: String? = null,
)
