/*
 * Turns a list position into a content type by applying contentType to the item there.
 */
package com.pelrefen.japanese.ui.study

internal class LevelItemContentTypes(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
