/*
 * Item selector that ignores its argument and always returns null.
 */
package com.pelrefen.japanese.ui.components

internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
