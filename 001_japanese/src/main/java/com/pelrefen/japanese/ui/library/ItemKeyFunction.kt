/*
 * Adapts an item-based key selector to index lookups over items.
 * Turns a per-word key extractor into an index-based key function over a fixed word list.
 * Turns an item-based key selector into an index-based lookup over a fixed list.
 */
package com.pelrefen.japanese.ui.library

/** Computes the item key for the item at the given index using the caller-provided key extractor. */
internal class ItemKeyFunction<T>(private val key: (T) -> Any, private val items: List<T>) :
    (Int) -> Any {
    /**
     * The index must lie within items, or items[index] throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
