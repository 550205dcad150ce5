/*
 * Returns the content type of the item at an index by passing that item to contentType.
 */
package com.pelrefen.japanese.ui.listen

class ReadingChapterItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
