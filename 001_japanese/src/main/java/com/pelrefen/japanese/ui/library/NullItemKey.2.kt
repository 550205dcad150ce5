/*
 * Singleton function object that returns null for every item passed in.
 */
package com.pelrefen.japanese.ui.library

// Default selector for lazy list items: gives no key or content type.
private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
