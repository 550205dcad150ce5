/*
 * Turns a key function that takes an index and its question into the index-only key lookup a lazy
 * grid uses.
 */
package com.pelrefen.japanese.ui.exam

import com.pelrefen.japanese.data.exam.QbankQuestion

/** Resolves the grid key for an index through the caller's key function. */
private class QbankAnswerSheetKey(
    private val key: (Int, QbankQuestion) -> Any,
    private val items: List<QbankQuestion>,
) : (Int) -> Any {
    /**
     * Reads items by index directly, so an index outside the list throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
