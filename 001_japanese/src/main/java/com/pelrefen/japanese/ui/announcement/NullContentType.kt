/*
 * Content-type function that ignores its item and always returns null.
 */
package com.pelrefen.japanese.ui.announcement

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(ignored: Any?): Nothing? = null
}
