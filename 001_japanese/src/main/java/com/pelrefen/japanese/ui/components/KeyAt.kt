/*
 * Turns a per-template key function into an index lookup that reads items[index].
 */
package com.pelrefen.japanese.ui.components

internal class KeyAt(
    private val key: (CheckinTemplate) -> Any,
    private val items: List<CheckinTemplate>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
