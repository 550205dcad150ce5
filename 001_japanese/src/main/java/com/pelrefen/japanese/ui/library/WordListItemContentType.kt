/*
 * Turns a per-item content-type function into a lookup by index, where an index outside the list
 * throws.
 */
package com.pelrefen.japanese.ui.library

class WordListItemContentType(
    private val contentType: (item: Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
