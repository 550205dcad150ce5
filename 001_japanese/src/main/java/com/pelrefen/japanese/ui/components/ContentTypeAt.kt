/*
 * Turns a per-template content-type function into an index lookup; an index outside items throws.
 */
package com.pelrefen.japanese.ui.components

internal class ContentTypeAt(
    private val contentType: (CheckinTemplate) -> Any?,
    private val items: List<CheckinTemplate>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
