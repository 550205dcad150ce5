/*
 * Turns a per-word content-type extractor into an index-based function over a fixed word list.
 */
package com.pelrefen.japanese.ui.library

import com.pelrefen.japanese.data.db.entity.Word

/** Computes the content type for the word at the given index using the caller-provided contentTypeExtractor. */
internal class ItemContentTypeFunction(
    private val contentTypeExtractor: (Word) -> Any?,
    private val words: List<Word>,
) : (Int) -> Any? {
    /**
     * A null from the extractor is passed through unchanged as the content type.
     */
    override fun invoke(index: Int): Any? = contentTypeExtractor(words[index])
}
