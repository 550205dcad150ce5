/*
 * Renders the top card of a grammar cluster screen from a GrammarClusterDetail, stacking its
 * function name, cluster name and common text as styled Text lines inside one full-width card.
 */
package com.pelrefen.japanese.ui.grammar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.data.exam.GrammarClusterDetail
import com.pelrefen.japanese.ui.components.appCard
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppSpacing

// Header block for a grammar cluster: the function name, the cluster name,
// and the shared-points line when one is present.
@Composable
private fun ClusterHeader(detail: GrammarClusterDetail) {
    // Padding comes after appCard in the chain, so it applies inside whatever appCard adds rather
    // than outside it.
    Column(
        modifier = Modifier.fillMaxWidth().appCard().padding(AppSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
        horizontalAlignment = Alignment.Start
    ) {
        Text(detail.functionName, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        // The cluster name is the largest, bold line at 22.sp, against 12.sp for the function name
        // above it.
        Text(detail.cluster.name, color = AppColors.primaryDark, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        // An empty common string skips the whole line, so the label prefix never shows with
        // nothing after it.
        if (detail.cluster.common.isNotEmpty()) {
            // A 22.sp line height on 14.sp text spaces out the lines when a long common text
            // wraps.
            Text("这一组的共同点：${detail.cluster.common}", color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp, lineHeight = 22.sp)
        }
    }
}
