/*
 * Returns null for every value, so it never supplies a key for an item.
 */
package com.pelrefen.japanese.ui.study

internal object EntryItemNoKey : (Any) -> Nothing? {
    override fun invoke(value: Any): Nothing? = null
}
