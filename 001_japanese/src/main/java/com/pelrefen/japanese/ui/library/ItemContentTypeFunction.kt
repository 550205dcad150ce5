/*
 * Adapts a per-item selector to an index callback; index must fall within items.
 */
package com.pelrefen.japanese.ui.library

/**
 * Resolves the content type of the item at a given index.
 */
private class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
