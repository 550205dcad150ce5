/*
 * Serves as a key selector that maps every item to no key.
 */
package com.pelrefen.japanese.ui.library

/** Default item key: always null. */
private object NullItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Nothing? = null
}
