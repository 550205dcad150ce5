/*
 * Returns null for any item, so shadow library items carry no custom key.
 */
package com.pelrefen.japanese.ui.listen

object ShadowLibraryItemsNoKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
