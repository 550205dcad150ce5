/*
 * Turns a list position into a key by applying key to that item.
 */
package com.pelrefen.japanese.ui.study

internal class LevelItemKeys(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
