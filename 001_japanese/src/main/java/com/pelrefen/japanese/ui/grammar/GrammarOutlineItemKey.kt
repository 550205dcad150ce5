/*
 * A function object that returns null for any argument, including null.
 */
package com.pelrefen.japanese.ui.grammar

object GrammarOutlineItemKey: (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
