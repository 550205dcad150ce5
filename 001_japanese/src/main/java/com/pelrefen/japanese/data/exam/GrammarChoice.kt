package com.pelrefen.japanese.data.exam

/** Grammar choice item. */
data class GrammarChoice(
    val id: Int = 0,
    val name: String? = null,
)
