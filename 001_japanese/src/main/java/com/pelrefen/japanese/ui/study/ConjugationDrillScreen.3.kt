/*
 * Composables for a verb-conjugation drill screen: a card that frames a mastery heat map, one
 * colored heat-map cell, and the drill settings tab. The card functions only supply the Card shell
 * and pass state and the view model unchanged to content helpers that fill each card. The settings
 * tab stacks two cards, spacing and a start button that calls viewModel::startDrill.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelrefen.japanese.ui.components.GradientButton
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

@Composable
private fun ConjugationHeatMapCard(mastery: Map<String, Int>) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(AppRadius.sm),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        conjugationHeatMapContent(mastery = mastery)
    }
}

@Composable
private fun HeatMapCell(label: String, level: Int, modifier: Modifier = Modifier) {
    // The level picks a background by bucket. 0 gives a faint translucent tint, and 1–2 and 3–4
    // each share one color. Any other value, including 5 and above or a negative number, falls to
    // the else color. For example, level 3 takes the 3..4 branch.
    val bgColor = when (level) {
        0    -> Color(0xFF9CA3AF).copy(alpha = 0.2f)
        in 1..2 -> Color(0xFFFCD34D)
        in 3..4 -> Color(0xFF3B82F6)
        else -> Color(0xFF22C55E)
    }
    // The text color uses the same buckets so the label contrasts with its background; 3–4 and the
    // else branch both use white.
    val textColor = when (level) {
        0    -> Color(0xFF9CA3AF)
        in 1..2 -> Color(0xFF78350F)
        in 3..4 -> Color.White
        else -> Color.White
    }
    // The caller's modifier comes first, so any width or weight it sets applies before the fixed
    // 36dp height, the clip and the background.
    Box(
        modifier = modifier.height(36.dp).clip(RoundedCornerShape(6.dp)).background(bgColor),
        contentAlignment = Alignment.Center,
    ) {
        // One line with an ellipsis keeps long labels from growing past the fixed cell height.
        Text(label, style = AppFont.badge, color = textColor, overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
}

@Composable
private fun DrillConfigTab(state: ConjugationUiState, viewModel: ConjugationViewModel) {
    // The cards, spacers and button are emitted with no wrapping container, so the caller's layout
    // arranges them.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(AppRadius.sm),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        drillConfigFirstContent(state = state, viewModel = viewModel)
    }

    Spacer(Modifier.height(AppSpacing.md))

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(AppRadius.sm),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        drillConfigSecondContent(state = state, viewModel = viewModel)
    }

    Spacer(Modifier.height(AppSpacing.xl))

    // The button holds no state of its own and starts the drill with whatever settings the view
    // model already holds.
    GradientButton(
        text = "开始练习",
        onClick = viewModel::startDrill,
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(vertical = 14.dp),
        leadingIcon = Icons.Default.PlayArrow,
    )

    Spacer(Modifier.height(AppSpacing.xxl))
}
