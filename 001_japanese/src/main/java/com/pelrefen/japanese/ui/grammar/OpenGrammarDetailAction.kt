/*
 * Wraps a grammar outline point and a detail-opening callback as a no-argument function that, when
 * called, passes the point's id and pattern on.
 */
package com.pelrefen.japanese.ui.grammar

import com.pelrefen.japanese.data.exam.GrammarOutlinePoint

private class OpenGrammarDetailAction(
    private val onOpenDetail: (grammarId: Int, pattern: String) -> Unit,
    private val point: GrammarOutlinePoint
) : () -> Unit {
    override fun invoke() { onOpenDetail(point.id, point.pattern) }
}
