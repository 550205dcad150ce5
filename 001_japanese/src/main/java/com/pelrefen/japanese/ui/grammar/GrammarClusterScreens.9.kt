/*
 * Renders a grammar cluster's distinctions as one card: a small muted heading, then one
 * DistinctionCard per entry in list order.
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
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.data.exam.GrammarClusterDetail
import com.pelrefen.japanese.ui.components.appCard
import com.pelrefen.japanese.ui.theme.AppSpacing

// Card that lists the distinctions within a grammar cluster.
@Composable
private fun ClusterDistinctions(detail: GrammarClusterDetail) {
    // Padding is chained after appCard, so it insets the content inside that card styling.
    Column(
        Modifier
            .fillMaxWidth()
            .appCard()
            .padding(AppSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "它们的区别",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp
        )
        // When the distinctions list is empty, only the heading is shown.
        detail.distinctions.forEach {
            // The arguments are positional, so their order must match DistinctionCard's
            // parameters.
            DistinctionCard(it.aName, it.bName, it.dimension, it.difference)
        }
    }
}
