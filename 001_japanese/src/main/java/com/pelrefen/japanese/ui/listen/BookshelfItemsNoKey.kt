/*
 * Maps every list item to null, so no item gets its own key.
 */
package com.pelrefen.japanese.ui.listen

object BookshelfItemsNoKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
