/*
 * Maps a list position to the given key function's result for that word.
 */
package com.pelrefen.japanese.ui.study

import com.pelrefen.japanese.data.db.entity.Word

class BrowseItemKeyAdapter(private val key: (Word) -> Any, private val items: List<Word>) : (Int) -> Any {
    override fun invoke(pos: Int): Any = key(items[pos])
}
