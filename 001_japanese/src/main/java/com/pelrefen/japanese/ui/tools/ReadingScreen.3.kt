/*
 * Draws the colour legend for reading tools. It is a horizontal row in which Legend places two
 * LegendItem samples, one per ArticleWordCategory, followed by a usage hint. Each sample's colour
 * comes from categoryColor.
 */
package com.pelrefen.japanese.ui.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.pelrefen.japanese.service.ArticleWordCategory
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

// Colour legend: a row of two labelled sample lines plus a hint caption,
// built from the LegendItem helper below.

@Composable
private fun Legend() {
    // The items and the caption share one row, spaced by AppSpacing.md and centred vertically.
    Row(
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The sample colour comes from categoryColor for the category, so the legend shows
        // whatever that mapping returns.
        LegendItem("实线 = 值得长期记住", categoryColor(ArticleWordCategory.LONG_TERM))
        LegendItem("点线 = 阅读时提示", categoryColor(ArticleWordCategory.READING_HINT))
        // The hint uses the placeholder text colour, which sets it apart from the two labels.
        Text("点任意词看释义 · 长按换类", color = AppColors.textPlaceholder, style = AppFont.caption)
    }
}

@Composable
private fun LegendItem(label: String, color: Color) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The box is 14 dp wide and 3 dp tall, which bounds the sample line to a short stroke.
        Box(Modifier.size(width = 14.dp, height = 3.dp).then(Modifier.padding(0.dp))) {
            // The divider spans the box's 14 dp width at 2 dp thickness.
            HorizontalDivider(thickness = 2.dp, color = color)
        }
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = AppFont.caption)
    }
}
