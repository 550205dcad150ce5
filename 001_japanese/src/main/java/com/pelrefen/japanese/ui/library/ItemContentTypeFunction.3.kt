/*
 * Maps a list index to its item's content type using the given selector.
 */
package com.pelrefen.japanese.ui.library

private class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
