/*
 * Draws the header row for one level of a grammar outline, with a level badge, the number of
 * categories and grammar points, and a learned-over-total figure. All figures come from the
 * sections passed in, so the caller must group sections by level first.
 */
package com.pelrefen.japanese.ui.grammar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.data.exam.GrammarOutlineSection
import com.pelrefen.japanese.ui.listen.LevelBadge
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppSpacing

/** 分级标题：等级徽章 + "N 类 · N 个语法" + "学了 X / N"。 */
@Composable
private fun LevelDivider(level: String, inLevel: List<GrammarOutlineSection>) {
    // Adds up pointCount over the sections: sections of 5 and 7 points give 12. An empty list
    // gives 0 and shows "0 / 0".
    val total = inLevel.sumOf { it.pointCount }
    val learned = inLevel.sumOf { it.learnedCount }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = AppSpacing.xs)
            .padding(top = AppSpacing.sm),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LevelBadge(level)
        // weight(1f) gives this text the leftover width, which pushes the progress text to the
        // right edge.
        Text(
            text = "${inLevel.size} 类 · $total 个语法",
            Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
        Text(
            text = "学了 $learned / $total",
            color = AppColors.textPlaceholder,
            fontSize = 12.sp,
        )
    }
}
