/*
 * Adapts a per-item content-type function into an index-based one by reading the item from the
 * list first.
 */
package com.pelrefen.japanese.ui.library

/** Maps an item index to the content type of the item at that position. */
class PacksTabContentTypeSelector(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
