/*
 * Renders one numbered instruction line as a tinted circular badge beside caption text; being
 * private, it is callable only from within this file.
 */
package com.pelrefen.japanese.ui.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

// Draws a guide row: a small circled number followed by a line of secondary caption text.
@Composable
private fun GuideRow(number: Int, text: String) {
    // Top alignment keeps the badge level with the first line of text when a long caption wraps
    // onto several lines.
    Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm), verticalAlignment = Alignment.Top) {
        // Clipping before the background limits the tint to the circle; the fixed 18dp size means
        // a multi-digit number must fit that width.
        Box(modifier = Modifier.size(18.dp).clip(CircleShape).background(AppColors.primaryLight), contentAlignment = Alignment.Center) {
            // The caption style is copied and shrunk to 11sp bold so the digit fits inside the
            // badge.
            Text("$number", color = AppColors.primary, style = AppFont.caption.copy(fontSize = 11.sp, fontWeight = FontWeight.Bold))
        }
        // This text is measured after the badge, so it gets the remaining width and wraps within
        // it.
        Text(text, color = AppColors.textSecondary, style = AppFont.caption)
    }
}
