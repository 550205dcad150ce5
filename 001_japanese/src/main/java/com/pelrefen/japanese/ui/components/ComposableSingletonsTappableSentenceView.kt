/*
 * Holds one shared composable lambda that draws an 18 dp speaker icon tinted with the app's
 * primary color, with a content description for accessibility.
 */
package com.pelrefen.japanese.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelrefen.japanese.ui.theme.AppColors

/**
 * As a top-level value, the same lambda instance is reused on every composition; the auto-mirrored
 * icon flips in right-to-left layouts.
 */
val tappableSentencePlayIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.VolumeUp, contentDescription = "播放", modifier = Modifier.size(18.dp), tint = AppColors.primary)
}
