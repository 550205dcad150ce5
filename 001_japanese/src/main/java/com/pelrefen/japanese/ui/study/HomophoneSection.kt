/*
 * Renders a titled card of homophone entries that starts collapsed to a short prefix and can be
 * expanded once. HomophoneSection owns the expanded flag and chooses which entries are visible. It
 * hands each visible entry to HomophoneRowItem, which lays out the kanji, a level badge, the
 * meaning and a chevron. Each row's click is wrapped so the caller's onOpenWord receives that
 * entry's id. There is no control to collapse again; only a different entries list restores the
 * collapsed state.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.pelrefen.japanese.data.db.dao.HomophoneRow
import com.pelrefen.japanese.domain.model.JLPTLevel
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

/**
 * 同音词折叠区（简体中文）。
 *
 * 默认展示 8 条，超出后给"展开全部"按钮。每行可点击 → [onOpenWord]。
 */
@Composable
fun HomophoneSection(
    entries: List<HomophoneRow>,
    onOpenWord: (wordId: Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Returns before any state or UI is created, so an empty list leaves no heading, caption or
    // card on screen.
    if (entries.isEmpty()) return
    // Keyed on entries, so passing a list that is not equal to the previous one resets the section
    // to collapsed; recompositions with the same list keep the user's expansion.
    var expanded by remember(entries) { mutableStateOf(false) }
    // With 12 entries collapsed, only the first 8 are shown; with 5 entries, take(8) returns all 5
    // and the expand button below stays hidden.
    val visible = if (expanded) entries else entries.take(8)

    Column(modifier = modifier.fillMaxWidth()) {
        Text(
            text = "同音词",
            style = AppFont.heading,
            color = MaterialTheme.colorScheme.onSurface
        )
        Spacer(Modifier.height(2.dp))
        Text(
            text = "读音相同、意思不同，放在一起记",
            style = AppFont.caption,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.height(AppSpacing.sm))
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(AppRadius.sm),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(0.5.dp, MaterialTheme.colorScheme.outline)
        ) {
            Column {
                visible.forEachIndexed { idx, entry ->
                    if (idx > 0) {
                        HorizontalDivider(
                            modifier = Modifier.padding(start = AppSpacing.md),
                            color = MaterialTheme.colorScheme.outline.copy(alpha = 0.3f)
                        )
                    }
                    // The row only gets a no-argument callback; the id is bound here, so the row
                    // never needs to know about word ids.
                    HomophoneRowItem(
                        entry = entry,
                        onClick = { onOpenWord(entry.id) }
                    )
                }
            }
        }
        // Shown only while collapsed and when entries exceed the 8 visible ones; tapping sets
        // expanded to true, which removes the button for good. With 12 entries the label shows the
        // total 12, not the 4 hidden ones.
        if (!expanded && entries.size > 8) {
            TextButton(
                onClick = { expanded = true },
                modifier = Modifier.align(Alignment.End)
            ) {
                Text(
                    "展开全部 ${entries.size} 个",
                    style = AppFont.caption.copy(color = AppColors.primary)
                )
                Icon(
                    imageVector = Icons.Filled.ExpandMore,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = AppColors.primary
                )
            }
        }
    }
}

@Composable
private fun HomophoneRowItem(
    entry: HomophoneRow,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = AppSpacing.md, vertical = AppSpacing.sm),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = entry.kanji,
            color = MaterialTheme.colorScheme.onSurface,
            style = AppFont.jpBody
        )
        Surface(
            shape = RoundedCornerShape(AppRadius.full),
            color = AppColors.jlptColor(entry.level)
        ) {
            Text(
                text = JLPTLevel.displayName(entry.level),
                modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
                style = AppFont.badge.copy(color = Color.White)
            )
        }
        Text(
            text = entry.shortMeaning,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = AppFont.body,
            modifier = Modifier.weight(1f)
        )
        Icon(
            imageVector = Icons.Filled.ChevronRight,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = AppColors.textPlaceholder
        )
    }
}
