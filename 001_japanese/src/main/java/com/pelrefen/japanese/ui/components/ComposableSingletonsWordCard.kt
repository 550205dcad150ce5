/*
 * Holds one shared composable lambda that draws a 20 dp speaker icon in the app's primary color,
 * labeled for accessibility services.
 */
package com.pelrefen.japanese.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelrefen.japanese.ui.theme.AppColors

/**
 * Uses the non-mirrored filled icon, unlike the 18 dp auto-mirrored one in the sentence view, so
 * this glyph keeps its direction in right-to-left layouts.
 */
val wordCardPlayIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.VolumeUp,
        contentDescription = "播放发音",
        modifier = Modifier.size(20.dp),
        tint = AppColors.primary
    )
}
