/*
 * Shows one grammar point row that opens its detail with id and pattern text, and starts the next
 * page load from the last row.
 */
package com.pelrefen.japanese.ui.grammar

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.pelrefen.japanese.data.exam.GrammarPoint

@Composable
fun LazyItemScope.GrammarPointItem(
    index: Int,
    item: GrammarPoint,
    library: GrammarLibraryUi,
    viewModel: GrammarLibraryViewModel,
    onOpenDetail: (Int, String) -> Unit,
) {
    GrammarPointRow(item) { onOpenDetail(item.id, item.getPatternText()) }
    // 滚到最后一条时加载下一页
    if (index == library.items.lastIndex) {
        // Keyed on item.id, so the call runs once per row that ends the list, and each newly
        // appended last row starts it again.
        LaunchedEffect(item.id) { viewModel.loadMore() }
    }
}
