/*
 * Maps a position to the given content-type function's result for the word there.
 */
package com.pelrefen.japanese.ui.study

import com.pelrefen.japanese.data.db.entity.Word

class BrowseItemContentTypeAdapter(private val contentType: (Word) -> Any?, private val items: List<Word>) : (Int) -> Any? {
    override fun invoke(pos: Int): Any? = contentType(items[pos])
}
