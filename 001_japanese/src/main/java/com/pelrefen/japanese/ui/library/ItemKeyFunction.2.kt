/*
 * Turns a per-word key extractor into an index-based key function over a fixed word list.
 */
package com.pelrefen.japanese.ui.library

import com.pelrefen.japanese.data.db.entity.Word

/** Computes the item key for the word at the given index using the caller-provided keyExtractor. */
internal class ItemKeyFunction(
    private val keyExtractor: (Word) -> Any,
    private val words: List<Word>,
) : (Int) -> Any? {
    /**
     * The index must lie within words, or words[index] throws.
     */
    override fun invoke(index: Int): Any = keyExtractor(words[index])
}
