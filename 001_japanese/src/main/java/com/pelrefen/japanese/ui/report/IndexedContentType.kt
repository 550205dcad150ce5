/*
 * Turns a list index into a content type through items[index].
 */
package com.pelrefen.japanese.ui.report

class IndexedContentType(private val contentType: (Any?) -> Any?, private val items: List<Any>) :
    (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
