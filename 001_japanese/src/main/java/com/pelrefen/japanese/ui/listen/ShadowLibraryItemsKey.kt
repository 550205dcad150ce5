/*
 * Maps a grid index to the key that key returns for the item at that position.
 */
package com.pelrefen.japanese.ui.listen

class ShadowLibraryItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = key(items[index])
}
