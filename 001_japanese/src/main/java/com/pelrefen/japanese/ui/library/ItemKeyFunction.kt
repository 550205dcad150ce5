/*
 * Adapts an item-based key selector to index lookups over items.
 */
package com.pelrefen.japanese.ui.library

private class ItemKeyFunction(private val key: (Any?) -> Any, private val items: List<Any?>) :
    (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
