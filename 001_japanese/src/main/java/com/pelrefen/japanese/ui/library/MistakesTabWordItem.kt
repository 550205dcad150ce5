/*
 * Renders one row of the mistakes list as a composable item lambda for a lazy list. The index
 * picks a Word, and the word's mistake count is looked up in the UI state. The row is a full-width
 * clickable surface followed by a faint divider, and tapping it navigates to that word's detail
 * route.
 */
package com.pelrefen.japanese.ui.library

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.ui.navigation.Screen

internal class MistakesTabWordItem(
    private val items: List<Word>,
    private val state: LibraryUiState,
    private val navController: NavController,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Words with no entry in the map show a count of 0 rather than null.
        val mistakeCount = state.mistakeCountMap[item.id] ?: 0
        val onClick: () -> Unit = { navController.navigate(Screen.WordDetail.createRoute(item.id)) }
        Surface(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
            color = MaterialTheme.colorScheme.surface
        ) {
            MistakesTabWordContent(mistakeCount, item)
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.3f))
    }
}
