/*
 * Turns an item-based key selector into an index-based lookup over a fixed list.
 */
package com.pelrefen.japanese.ui.library

private class ItemKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
