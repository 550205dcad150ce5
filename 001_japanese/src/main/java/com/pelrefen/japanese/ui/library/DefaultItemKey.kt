/*
 * Supplies a key function that returns no key for any item.
 */
package com.pelrefen.japanese.ui.library

/** Default lambda of the items DSL; yields null for every item. */
internal object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
