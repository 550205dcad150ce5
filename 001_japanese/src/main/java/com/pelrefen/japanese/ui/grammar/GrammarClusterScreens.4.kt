/*
 * Draws one grammar outline cluster as a card with no state of its own; all navigation goes
 * through the two callbacks the caller passes in. Taps on the header send the cluster's id and
 * name to onOpenCluster, and taps on a point row send that point's id and pattern to onOpenDetail.
 */
package com.pelrefen.japanese.ui.grammar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.data.exam.GrammarOutlineCluster
import com.pelrefen.japanese.ui.components.appCard
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

// Card for one outline cluster: a clickable summary row, the optional shared note,
// and one clickable row per grammar point.
@Composable
private fun ClusterCard(
    cluster: GrammarOutlineCluster,
    onOpenDetail: (Int, String) -> Unit,
    onOpenCluster: (Long, String) -> Unit,
) {
    // appCard is applied before padding, so the padding insets the content inside the card's
    // decoration rather than around it; spacedBy puts the same gap between the header, the note,
    // each divider and each point row.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .appCard()
            .padding(horizontal = AppSpacing.base, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        // fillMaxWidth comes before clickable, so the whole row width is the tap target, including
        // the empty space left by the spacer.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onOpenCluster(cluster.id, cluster.name) },
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = cluster.name,
                color = AppColors.primaryDark,
                fontSize = 15.sp,
            )
            // Shows the point count, so a cluster with 3 points reads "近义 3 个". Clip comes before
            // background, so the fill follows the rounded shape, and padding after background
            // keeps the text inside the pill.
            Text(
                text = "近义 ${cluster.points.size} 个",
                modifier = Modifier
                    .clip(RoundedCornerShape(AppRadius.full))
                    .background(AppColors.primaryLight)
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                color = AppColors.primaryDark,
                fontSize = 11.sp,
            )
            // The weighted spacer takes all leftover width, which pushes the label and chevron to
            // the row's end.
            Spacer(Modifier.weight(1f))
            Text(
                text = "看区别",
                color = AppColors.primary,
                fontSize = 12.sp,
            )
            // With a null content description, accessibility services skip the icon and read only
            // the neighbouring label.
            Icon(
                imageVector = Icons.Default.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = AppColors.primary,
            )
        }
        // An empty note emits nothing, so no blank line or extra spacedBy gap appears.
        if (cluster.common.isNotEmpty()) {
            Text(
                text = cluster.common,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
        }
        // A divider is drawn above every point, which also separates the first point from the
        // header or note. If the points list is empty, only the header shows and the chip reads 0.
        cluster.points.forEach { point ->
            HorizontalDivider(color = AppColors.border)
            // The full-width Box makes the entire row tappable, however much width OutlinePointRow
            // itself uses.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onOpenDetail(point.id, point.pattern) },
            ) {
                OutlinePointRow(point, null)
            }
        }
    }
}
