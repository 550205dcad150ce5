/*
 * Adapts a span function that works on items into one that works on indexes. It looks up the item
 * at the index in items and passes the grid scope through unchanged. An out-of-range index throws.
 */
package com.pelrefen.japanese.ui.listen

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ShadowLibraryItemsSpan(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {

    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
            span(scope, items[index])
}
