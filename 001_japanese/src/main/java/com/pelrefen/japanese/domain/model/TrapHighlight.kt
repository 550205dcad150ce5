package com.pelrefen.japanese.domain.model

/**
 * A highlighted trap-word span in code-point offsets [start, end),
 * linked to the word it belongs to.
 */
data class TrapHighlight(val start: Int, val end: Int, val wordId: Long)
