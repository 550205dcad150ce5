/*
 * Renders one word list as a horizontal row: its icon or a fallback emoji, then the list name
 * above its word count, then a trailing chevron. The count is read from the shared LibraryUiState
 * map keyed by list id, so this row only reads state and changes nothing.
 */
package com.pelrefen.japanese.ui.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.pelrefen.japanese.data.db.entity.WordList
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

@Composable
fun WordListRow(list: WordList, state: LibraryUiState) {
    Row(
        modifier = Modifier.padding(AppSpacing.base),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Falls back to a memo emoji when the list has no icon, so the leading slot is never empty
        // and names stay aligned across rows.
        Text(text = list.icon ?: "📝", style = AppFont.heading)
        Spacer(Modifier.width(AppSpacing.md))
        // A weight of 1 gives this column all the width left after the icon and chevron, which
        // pushes the chevron to the right edge.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.weight(1f)
        ) {
            Text(
                text = list.name,
                style = AppFont.body.copy(fontWeight = FontWeight.Medium)
            )
            // A list whose id has no entry in wordListCounts shows "0 词" instead of "null 词".
            Text(
                text = "${state.wordListCounts[list.id] ?: 0} 词",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = AppFont.caption
            )
        }
        // The null content description marks the chevron as decorative, so accessibility services
        // skip it.
        Icon(
            imageVector = Icons.Default.ChevronRight,
            contentDescription = null,
            tint = AppColors.textPlaceholder,
            modifier = Modifier.size(14.dp)
        )
    }
}
