/*
 * A function object that returns null as the key for any item.
 */
package com.pelrefen.japanese.ui.report

object NullItemKey : (Any?) -> Void? {
    override fun invoke(it: Any?): Void? = null
}
