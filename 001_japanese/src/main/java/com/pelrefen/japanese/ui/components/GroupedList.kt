/*
 * Lays out one row of a list that reads as a single rounded card. The row clips itself to its own
 * shape and paints the surface colour behind its content. The caller passes the row's index and
 * the total count, which decide which corners are rounded and whether a divider follows.
 */
package com.pelrefen.japanese.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.pelrefen.japanese.ui.theme.AppSpacing

val GROUPED_LIST_MAX_WIDTH = 920.dp

/** Row of a grouped list: rounds the outer corners of the first and last row and divides the rest. */
@Composable
fun GroupedRow(
    index: Int,
    count: Int,
    content: @Composable () -> Unit,
) {
    val topCorner = if (index == 0) 16.dp else 0.dp
    // With count 1, index 0 passes both tests, so a lone row is rounded on all four corners.
    val bottomCorner = if (index == count - 1) 16.dp else 0.dp
    val shape = RoundedCornerShape(
        topStart = topCorner, topEnd = topCorner,
        bottomStart = bottomCorner, bottomEnd = bottomCorner,
    )
    Column(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(MaterialTheme.colorScheme.surface),
    ) {
        content()
        // The last row draws no divider, which leaves its rounded bottom edge clear.
        if (index < count - 1) {
            HorizontalDivider(
                Modifier.padding(start = AppSpacing.base),
                color = MaterialTheme.colorScheme.outline.copy(alpha = 0.6f),
            )
        }
    }
}
