/*
 * Private composable that draws one header row: a gradient circle holding a single glyph, then a
 * column with the name, a one-line tagline and a greeting bubble. The greeting text comes from
 * AskPersona, and colours, radius and spacing come from the app theme objects.
 */
package com.pelrefen.japanese.ui.ai

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.domain.model.AskPersona
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

// Header row that draws the persona's avatar, name, subtitle and greeting.
@Composable
private fun PersonaHeader() {
    // Top alignment keeps the avatar level with the name when the greeting wraps and the column
    // grows taller.
    Row(verticalAlignment = Alignment.Top) {
        // Passing CircleShape to background paints the gradient as a circle. linearGradient with
        // no offsets runs diagonally from top-left to bottom-right.
        Box(
            modifier = Modifier.size(40.dp)
                .background(
                    Brush.linearGradient(listOf(Color(0xFFF97316), AppColors.trapText)),
                    CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) { Text("妆", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold) }
        Spacer(Modifier.width(AppSpacing.md))
        // The 3dp gap separates the name row from the greeting bubble.
        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("妆姐", color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.width(6.dp))
                // maxLines = 1 stops the tagline wrapping beside the name. Extra text is cut off
                // instead.
                Text("日语系学姐 · 留日回来 · 说话直接", color = AppColors.textPlaceholder, fontSize = 11.sp,
                    maxLines = 1)
            }
            // Background comes before padding, so the tinted rounded rectangle covers the padding.
            // The text sits inset by md horizontally and sm vertically.
            Text(AskPersona.greeting(),
                modifier = Modifier.background(AppColors.trapBg, RoundedCornerShape(AppRadius.sm))
                    .padding(horizontal = AppSpacing.md, vertical = AppSpacing.sm),
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
        }
    }
}
