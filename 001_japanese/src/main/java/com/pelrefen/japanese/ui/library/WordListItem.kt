/*
 * Draws one word list as a full-width, outlined, rounded card that opens the list's detail route
 * when tapped, then adds a small gap below it; the card's inner layout comes from
 * WordListRow.
 */
package com.pelrefen.japanese.ui.library

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.pelrefen.japanese.data.db.entity.WordList
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

@Composable
internal fun WordListItem(list: WordList, navController: NavController, state: LibraryUiState) {
    // The click handler sits on the whole Surface, so any tap on the card navigates to the route
    // built by WordListClickAction for this list.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = remember(navController, list) { WordListClickAction(navController, list) }),
        shape = RoundedCornerShape(AppRadius.sm),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(0.5.dp, MaterialTheme.colorScheme.outline),
    ) {
        // The state is only passed through to the content here.
        WordListRow(list, state)
    }
    // The spacer follows every card, including the last one.
    Spacer(Modifier.height(AppSpacing.sm))
}
