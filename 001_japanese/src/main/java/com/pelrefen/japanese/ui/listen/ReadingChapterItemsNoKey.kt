/*
 * Gives each chapter item no custom key by always returning null.
 */
package com.pelrefen.japanese.ui.listen

object ReadingChapterItemsNoKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
