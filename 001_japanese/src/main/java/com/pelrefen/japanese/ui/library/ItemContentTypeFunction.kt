/*
 * Adapts a per-item selector to an index callback; index must fall within items.
 * Turns a per-word content-type extractor into an index-based function over a fixed word list.
 * Maps a list index to its item's content type using the given selector.
 */
package com.pelrefen.japanese.ui.library

/**
 * Resolves the content type of the item at a given index.
 */
internal class ItemContentTypeFunction<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * A null from the extractor is passed through unchanged as the content type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
