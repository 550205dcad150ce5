/*
 * Adapts a two-argument key function into an index-only lookup over items.
 */
package com.pelrefen.japanese.ui.quote

class QuoteListScreenItemKey(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
