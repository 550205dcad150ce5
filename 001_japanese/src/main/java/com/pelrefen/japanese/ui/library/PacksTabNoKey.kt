/*
 * A stateless singleton function that ignores its argument and always returns null.
 */
package com.pelrefen.japanese.ui.library

/** Default key selector for the packs list: no item gets an explicit key. */
object PacksTabNoKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
