/*
 * Two private layout helpers for grammar lessons: one stacks explanation content in a full-width
 * column with small vertical gaps and can wrap it in card styling, the other draws one
 * label-and-text row for use inside such a block.
 */
package com.pelrefen.japanese.ui.grammar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.ui.components.appCard
import com.pelrefen.japanese.ui.theme.AppSpacing

/** Renders a grammar explanation block, optionally wrapped in a card. */
@Composable
private fun ExplanationBlock(asCard: Boolean, content: @Composable ColumnScope.() -> Unit) {
    val base = Modifier.fillMaxWidth()
    // appCard comes before padding, so the lg inset sits inside the card; without a card there is
    // no inset and content stays flush with its surroundings.
    val modifier = if (asCard) base.appCard().padding(AppSpacing.lg) else base
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

/** A small dim label followed by body text. */
@Composable
private fun Labeled(label: String, text: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.md),
        verticalAlignment = Alignment.Top,
    ) {
        // A fixed 56dp label width keeps body text in stacked rows starting at the same x; the 2dp
        // top padding nudges the smaller label down against the top-aligned body.
        Text(
            label,
            modifier = Modifier.width(56.dp).padding(top = 2.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
        // Weight 1f gives the body all remaining row width, so long text wraps there.
        Text(
            text,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 14.sp,
            lineHeight = 22.sp,
        )
    }
}
