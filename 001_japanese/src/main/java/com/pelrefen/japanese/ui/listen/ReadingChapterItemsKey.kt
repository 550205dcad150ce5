/*
 * Looks up the item at an index and returns whatever key produces for it.
 */
package com.pelrefen.japanese.ui.listen

class ReadingChapterItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = key(items[index])
}
