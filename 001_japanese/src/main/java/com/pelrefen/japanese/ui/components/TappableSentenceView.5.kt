/*
 * Renders the detail content for a tapped token: ParticleCard for a token matched to a
 * JapaneseParticle, and NotFoundCard for a token with no definition, which shows placeholder text.
 * Both functions are private, so only composables in this file can call them. ParticleCard has no
 * wrapping layout of its own, so the caller's container decides how its pieces are arranged and
 * spaced.
 */
package com.pelrefen.japanese.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.pelrefen.japanese.service.JapaneseParticle
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

@Composable
private fun ParticleCard(particle: JapaneseParticle) {
    Text(particle.surface, color = MaterialTheme.colorScheme.onSurface, style = AppFont.jpTitle)
    SoftBadge(particle.category)
    Text(particle.summary, color = MaterialTheme.colorScheme.onSurface, style = AppFont.body)

    if (particle.usages.isNotEmpty()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.7f),
                    RoundedCornerShape(AppRadius.sm)
                )
                .padding(AppSpacing.md),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)
        ) {
            Text(
                "用法",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = AppFont.caption.copy(fontWeight = FontWeight.SemiBold)
            )
            // Each usage string becomes one bulleted line, in list order, with spacedBy(sm)
            // between lines.
            particle.usages.forEach {
                Text("• $it", color = MaterialTheme.colorScheme.onSurface, style = AppFont.caption)
            }
        }
    }
}

@Composable
private fun NotFoundCard(token: String, debug: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(token, color = MaterialTheme.colorScheme.onSurface, style = AppFont.jpTitle)
        Text("暂无权威释义", color = AppColors.textPlaceholder, style = AppFont.body)
        Text("你可以回到例句继续学习", color = AppColors.textPlaceholder, style = AppFont.caption)
        // Skips debug text that is blank or whitespace-only, so no empty row adds extra spacing.
        if (debug.isNotBlank()) {
            Text(debug, color = AppColors.textPlaceholder, style = AppFont.badge)
        }
    }
}
