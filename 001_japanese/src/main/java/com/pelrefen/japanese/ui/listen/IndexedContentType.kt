/*
 * Content-type lookup for the subtitle list; it always returns null.
 */
package com.pelrefen.japanese.ui.listen

import com.pelrefen.japanese.data.listen.TimedLine

class IndexedContentType(
    private val items: List<TimedLine>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // The lookup still throws for an out-of-range index, even though its value is discarded.
        items[index]
        // Items carry no content type.
        return null
    }
}
