/*
 * Draws one mastery-filter chip as a function object that a lazy layout calls with an item index.
 * The index picks the option from items, and comparing it with selected chooses between the filled
 * primary look and the outlined surface look. The badge beside the label is the size of that
 * option's list in grouped. A tap only hands the option to onSelect, so the caller owns the
 * selection and must pass the new selected value back in.
 */
package com.pelrefen.japanese.ui.library

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelrefen.japanese.service.MasteryFilter
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius

internal class MasteryFilterItem(
    private val items: List<MasteryFilter>,
    private val selected: MasteryFilter,
    private val onSelect: (MasteryFilter) -> Unit,
    private val grouped: Map<MasteryFilter, List<Long>>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items; an out-of-range index throws rather than drawing an empty
        // chip.
        val option = items[index]
        val isSelected = option == selected
        val shape = RoundedCornerShape(AppRadius.full)
        val containerColor =
            if (isSelected) {
                AppColors.primary
            } else {
                MaterialTheme.colorScheme.surface
            }
        // Only unselected chips get the thin outline; selected ones are marked by the filled
        // container alone.
        val borderStroke =
            if (isSelected) {
                null
            } else {
                BorderStroke(
                    width = 0.5.dp,
                    color = MaterialTheme.colorScheme.outline,
                )
            }
        // Keyed on option and onSelect, so the same lambda is reused across recompositions and is
        // rebuilt only when either one changes.
        val onClick = remember(option, onSelect) { { onSelect(option) } }
        Surface(
            modifier = Modifier.clickable(onClick = onClick),
            shape = shape,
            color = containerColor,
            border = borderStroke,
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = option.label,
                    color = if (isSelected) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = AppFont.caption.copy(fontWeight = FontWeight.SemiBold),
                )
                // An option with no entry in grouped shows 0, so the badge stays visible instead
                // of disappearing.
                val count = grouped[option]?.size ?: 0
                Text(
                    text = count.toString(),
                    color =
                        if (isSelected) {
                            Color.White.copy(alpha = 0.8f)
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f)
                        },
                    style = AppFont.badge,
                )
            }
        }
    }
}
