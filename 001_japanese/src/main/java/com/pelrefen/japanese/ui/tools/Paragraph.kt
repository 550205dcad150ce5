/*
 * A run of reading tokens with its text and start offset.
 */
package com.pelrefen.japanese.ui.tools

import com.pelrefen.japanese.service.ReadingToken

class Paragraph(val tokens: List<ReadingToken>, val text: String, val start: Int) {
    /**
     * Matches by identity or by an equal token range.
     */
    fun contains(t: ReadingToken) = tokens.any { it === t || it.token.range == t.token.range }
}
