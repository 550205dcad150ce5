/*
 * Content-type lambda that returns null for every item, of any type.
 */
package com.pelrefen.japanese.ui.study

/**
 * Default content type of the browse list items: every item has a null content type.
 */
object BrowseItemDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
