/*
 * Turns an (index, item) key function into a lookup by index alone over one fixed list.
 */
package com.pelrefen.japanese.ui.grammar

/** 按下标取条目并计算其 key。 */
class IndexedItemKey<T>(
    private val key: (index: Int, item: T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
