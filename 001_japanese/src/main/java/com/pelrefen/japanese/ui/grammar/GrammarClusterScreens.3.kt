/*
 * Renders the tappable header row for one grammar outline section, showing its name, cluster and
 * point counts, learned progress, and a chevron. The caller owns the open state: the row only
 * reflects isOpen and reports taps through onToggle, so it redraws after the caller flips that
 * state.
 */
package com.pelrefen.japanese.ui.grammar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.data.exam.GrammarOutlineSection
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

// Section header of the grammar cluster screens:
// a clickable row with the section title, progress summary and a rotating chevron.
@Composable
private fun SectionHeader(
    section: GrammarOutlineSection,
    isOpen: Boolean,
    onToggle: () -> Unit,
) {
    // Clip comes before background and clickable so the fill and the ripple both follow the
    // rounded corners; padding comes after clickable, so the whole padded area responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppRadius.md))
            .background(AppColors.bgInset)
            .clickable(onClick = onToggle)
            .padding(horizontal = AppSpacing.base, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.md),
    ) {
        // weight(1f) lets the title column take all remaining width, which pushes the progress
        // text and chevron to the row's end.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = section.name,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 16.sp,
            )
            // The group count is the size of the clusters list, while the point count is read from
            // pointCount; for example, 3 clusters and 12 points shows "3 组 · 12 个语法".
            Text(
                text = "${section.clusters.size} 组 · ${section.pointCount} 个语法",
                color = AppColors.textPlaceholder,
                fontSize = 12.sp,
            )
        }
        // One learned point is enough to switch to primaryDark; "学了 0 / 12" stays in placeholder
        // grey.
        Text(
            text = "学了 ${section.learnedCount} / ${section.pointCount}",
            color = if (section.learnedCount > 0) AppColors.primaryDark else AppColors.textPlaceholder,
            fontSize = 12.sp,
        )
        // The chevron turns 90 degrees to point down when the section is open and points right
        // when it is closed.
        Icon(
            imageVector = Icons.Filled.ChevronRight,
            contentDescription = null,
            modifier = Modifier
                .size(16.dp)
                .rotate(if (isOpen) 90f else 0f),
            tint = AppColors.textPlaceholder,
        )
    }
}
