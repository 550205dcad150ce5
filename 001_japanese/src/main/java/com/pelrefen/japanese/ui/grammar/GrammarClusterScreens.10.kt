/*
 * Shows the drill entry for one grammar cluster inside a surface-colored panel. A single readiness
 * flag, taken from whether the cluster's drill list has items, sets the button color, whether it
 * can be tapped, its label and whether a hint appears below it.
 */
package com.pelrefen.japanese.ui.grammar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.data.exam.GrammarClusterDetail
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

// Button that starts the drill for a cluster; it is disabled and shows a hint while the drill is empty.
@Composable
private fun DrillButton(detail: GrammarClusterDetail, onClick: () -> Unit) {
    // Computed once so color, click state, label and hint always agree.
    val ready = detail.drill.isNotEmpty()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface)
            .padding(AppSpacing.base),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Clip runs before background so the fill takes the rounded shape. Clickable runs before
        // the vertical padding, so the padded area also takes taps.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(AppRadius.md))
                .background(if (ready) AppColors.primary else AppColors.textSecondary)
                .clickable(enabled = ready, onClick = onClick)
                .padding(vertical = AppSpacing.md),
            contentAlignment = Alignment.Center,
        ) {
            // For example, five drill items give "辨析练习 · 5 题". An empty drill shows only the
            // title, so "0 题" never appears.
            Text(
                if (ready) "辨析练习 · ${detail.drill.size} 题" else "辨析练习",
                color = Color.White,
                fontSize = 16.sp,
            )
        }
        // The hint tells the user to study both grammar points in the group first, because
        // questions come only from points already learned.
        if (!ready) {
            Text(
                "先学这一组里的两个语法点（点上面的语法点 →「学这一课」），只在学过的之间出题",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}
