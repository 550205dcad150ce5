/*
 * Adapts an item-based span function to the grid's index-based span callback, passing the scope
 * through unchanged so the item function can read the grid's line spans.
 */
package com.pelrefen.japanese.ui.social

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

// Resolves the span of the item at a grid index.
private class PlazaGridSpanLookup(
    private val span: (
        (LazyGridItemSpanScope, Any?) -> GridItemSpan
    ),
    private val items: List<PlazaPostUiItem>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // The index must be valid for the held list, or the lookup throws.
        return span(scope, items[index] as Any?)
    }
}
