/*
 * Draws one level filter chip for a list index. The chip is marked selected when its level equals
 * the selected level in the UI state. Clicking it selects that level through the view model.
 */
package com.pelrefen.japanese.ui.listen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/** Item content of the bookshelf level list: one filter chip per level. */
class BookshelfItemsContent(
    private val items: List<Any?>,
    private val vm: BookshelfViewModel,
    private val uiDelegate: State<BookshelfUiState>,
) {

    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // Every item must be a String; any other value throws ClassCastException.
        val lv = items[index] as String
        val selected = uiDelegate.value.selectedLevel == lv

        // Keyed on vm and lv, so the same action object is kept across recompositions and is
        // rebuilt only when either changes.
        val onClick = remember(vm, lv) {
            BookshelfSelectLevelAction(vm, lv)
        }

        FilterChip(lv, selected, onClick)
    }
}
