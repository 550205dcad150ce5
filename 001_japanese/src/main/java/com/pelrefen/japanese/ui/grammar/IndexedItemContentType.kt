/*
 * Maps every index to a null content type, still reading the item so an out-of-range index throws.
 */
package com.pelrefen.japanese.ui.grammar

/** 按下标取条目；内容类型始终为 null。 */
class IndexedItemContentType<T>(
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
