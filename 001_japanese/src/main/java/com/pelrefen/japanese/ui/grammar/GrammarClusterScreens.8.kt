/*
 * Renders one grammar cluster as a single card: a header that counts its points, then one row per
 * point in list order. Each row shows the point's pattern, its meaning if it has one, and a
 * learned or not-learned label. Tapping a row sends the point's id and pattern to the caller's
 * onOpenDetail. The composable keeps no state and reads everything from the GrammarClusterDetail
 * it is given.
 */
package com.pelrefen.japanese.ui.grammar

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.data.exam.GrammarClusterDetail
import com.pelrefen.japanese.ui.components.appCard
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppSpacing

// Lays out one cluster's summary line and its list of points, each tappable
// to open its detail.
@Composable
private fun ClusterMembers(
    detail: GrammarClusterDetail,
    onOpenDetail: (pointId: Int, pattern: String) -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().appCard().padding(AppSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
    ) {
        // The total comes from points.size and the learned number from learnedCount. For example,
        // 5 points with learnedCount 2 show "5 个 · 学了 2 个".
        Text(
            "这一组有 ${detail.cluster.points.size} 个 · 学了 ${detail.cluster.learnedCount} 个",
            fontSize = 12.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        detail.cluster.points.forEachIndexed { index, point ->
            if (index > 0) HorizontalDivider(color = AppColors.border)
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { onOpenDetail(point.id, point.pattern) }
                    .padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) lets the text take the leftover width, which pushes the label and
                // chevron to the row's end.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(point.pattern, fontSize = 17.sp, color = MaterialTheme.colorScheme.onSurface)
                    // An empty meaning drops the second line rather than leaving a blank gap.
                    if (point.meaning.isNotEmpty()) {
                        Text(point.meaning, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                Text(
                    if (point.isLearned) "学过" else "没学",
                    fontSize = 11.sp,
                    color = if (point.isLearned) AppColors.rateGood else AppColors.textPlaceholder,
                )
                // The icon has a null content description, so screen readers skip it as
                // decoration.
                Icon(Icons.Filled.ChevronRight, null, Modifier.size(14.dp), tint = AppColors.textPlaceholder)
            }
        }
    }
}
