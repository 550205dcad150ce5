/*
 * Draws one mistake row in a lazy list, and a click on it opens that word's detail screen.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.pelrefen.japanese.data.repository.MistakeEntry
import com.pelrefen.japanese.ui.navigation.Screen

internal class EntryItemContent(
    private val items: List<Any?>,
    private val navController: NavController,
    private val levelFilter: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every element of items must be a MistakeEntry, or this cast throws.
        val entry = items[index] as MistakeEntry
        // Rows show a level badge only when no level filter is chosen.
        val showLevelBadge = levelFilter.value == null
        MistakeRow(
            entry = entry,
            showLevelBadge = showLevelBadge,
            onClick = remember(navController, entry) {
                { navController.navigate(Screen.WordDetail.createRoute(entry.word.id)) }
            }
        )
    }
}
