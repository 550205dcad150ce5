/*
 * Adapts an item-based key function to the index-based key lookup a lazy grid asks for.
 */
package com.pelrefen.japanese.ui.social

// Resolves the key of the item at a grid index.
private class PlazaGridKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<PlazaPostUiItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index] as Any?)
    }
}
