/*
 * Draws one tappable-looking row for a grammar outline point, with the text lines in a column that
 * takes the free width and two fixed-size icons at the end; only the pattern line is always shown.
 */
package com.pelrefen.japanese.ui.grammar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.data.exam.GrammarOutlinePoint
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppSpacing

// Single-row layout used for one grammar outline point: the pattern, its
// meaning, an optional caption, a learned badge and a trailing chevron.
@Composable
private fun OutlinePointRow(point: GrammarOutlinePoint, caption: String?) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.md)
    ) {
        // weight(1f) gives the column all the width the icons leave, so long text wraps or is cut
        // short instead of pushing the icons off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            // The pattern may wrap to two lines, and any further text is clipped by Text's default
            // overflow.
            Text(
                text = point.pattern,
                fontSize = 16.sp,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 2
            )
            // An empty meaning drops the line entirely, so spacedBy adds no gap for it.
            if (point.meaning.isNotEmpty()) {
                Text(
                    text = point.meaning,
                    fontSize = 13.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // A null or empty caption is skipped, and the check smart-casts caption to String for
            // the Text call.
            if (!caption.isNullOrEmpty()) {
                Text(text = caption, fontSize = 11.sp, color = AppColors.textPlaceholder)
            }
        }
        // The badge appears only for learned points, and its content description lets screen
        // readers announce it.
        if (point.isLearned) {
            Icon(
                imageVector = Icons.Filled.CheckCircle,
                contentDescription = "学过",
                modifier = Modifier.size(16.dp),
                tint = AppColors.rateGood
            )
        }
        // The chevron is always drawn and is decorative, so its null description makes
        // accessibility services skip it.
        Icon(
            imageVector = Icons.Filled.ChevronRight,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = AppColors.textPlaceholder
        )
    }
}
