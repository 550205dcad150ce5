/*
 * Adapts a two-argument key function to a per-index lookup by fetching items[index] and passing
 * both; an out-of-range index throws.
 */
package com.pelrefen.japanese.ui.listen

import com.pelrefen.japanese.data.listen.TimedLine

class IndexedItemKey(
    private val key: (index: Int, item: TimedLine) -> Any,
    private val items: List<TimedLine>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(index, items[index])
    }
}
