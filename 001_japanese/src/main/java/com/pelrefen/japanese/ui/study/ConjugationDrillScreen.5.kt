/*
 * Renders the conjugation table of a ConjugationUiState as Compose card content, with one
 * ConjugationRow per entry in conjugationTable order, and thin dividers drawn only between rows.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

// Card content of the conjugation table: the heading, the rows and the dividers between them.
@Composable
private fun ConjugationTableCardContent(
    state: ConjugationUiState,
    columnScope: ColumnScope,
) {
    Column(modifier = Modifier.padding(AppSpacing.base)) {
        Text(text = "变形表", style = AppFont.heading, color = MaterialTheme.colorScheme.onSurface)
        // The spacer keeps the heading apart from the first row even when the table is empty.
        Spacer(Modifier.height(AppSpacing.sm))
        state.conjugationTable.forEach { result ->
            ConjugationRow(result = result)
            // An empty table never reaches last(), which would throw, because forEach runs no
            // iterations; for one row, no divider is drawn.
            if (result != state.conjugationTable.last()) {
                // The outline colour at 30% alpha keeps the divider faint beside the rows.
                HorizontalDivider(
                    thickness = 0.5.dp,
                    color     = MaterialTheme.colorScheme.outline.copy(alpha = 0.3f),
                )
            }
        }
    }
}
