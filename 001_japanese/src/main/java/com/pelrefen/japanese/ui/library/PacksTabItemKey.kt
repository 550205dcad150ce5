/*
 * Adapts a per-item key function into an index-based lookup over a fixed list.
 */
package com.pelrefen.japanese.ui.library

/** Maps an item index to the key of the item at that position. */
class PacksTabItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
