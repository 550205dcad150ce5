/*
 * Maps an index to the content type that contentType reports for the item at that index.
 */
package com.pelrefen.japanese.ui.listen

class BookshelfItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
