/*
 * Adapts an item-based content-type function to an index lookup; the grid reuses compositions
 * between items whose content types are equal.
 */
package com.pelrefen.japanese.ui.social

// Resolves the content type of the item at a grid index.
private class PlazaGridContentTypeLookup(
    private val contentType: (Any?) -> Any,
    private val items: List<PlazaPostUiItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return contentType(items[index] as Any?)
    }
}
