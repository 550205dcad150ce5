/*
 * Returns a null content type for every index, whatever the item.
 */
package com.pelrefen.japanese.ui.quote

class QuoteListScreenItemContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = when (items[index]) {
        else -> null
    }
}
