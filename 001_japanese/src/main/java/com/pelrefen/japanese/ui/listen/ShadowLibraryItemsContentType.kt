/*
 * Maps an index to the content type that contentType gives for the item stored there.
 */
package com.pelrefen.japanese.ui.listen

class ShadowLibraryItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
