/*
 * Composable grid item body that finds the post at an index, draws it with PlazaCard and binds
 * both gestures to that post.
 */
package com.pelrefen.japanese.ui.social

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

// Renders the post at a grid index as a card wired to the click handlers.
private class PlazaGridItemContent(
    private val items: List<PlazaPostUiItem>,
    private val onClick: (PlazaPostUiItem) -> Unit,
    private val onLongClick: (PlazaPostUiItem) -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope, index: Int) {
        // Read once so both lambdas report the same post instance.
        val post = items[index]
        PlazaCard(
            post = post,
            onClick = { onClick(post) },
            onLongClick = { onLongClick(post) }
        )
    }
}
