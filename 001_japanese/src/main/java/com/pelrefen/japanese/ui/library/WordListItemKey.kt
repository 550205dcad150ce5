/*
 * Turns a per-item key function into a lookup by index over a fixed list of items.
 */
package com.pelrefen.japanese.ui.library

class WordListItemKey(
    private val key: (item: Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
