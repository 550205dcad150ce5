/*
 * Serves as a key selector that maps every item to no key.
 * Singleton function object that returns null for every item passed in.
 */
package com.pelrefen.japanese.ui.library

/** Default item key: always null. */
// Default selector for lazy list items: gives no key or content type.
internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Nothing? = null
}
