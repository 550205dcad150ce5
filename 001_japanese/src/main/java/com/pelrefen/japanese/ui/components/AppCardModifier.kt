/*
 * Extension modifiers that draw a composable as a rounded card, choosing light or dark colours
 * from the system setting; the small variant has a 16 dp corner, half the elevation and fainter
 * shadow tints.
 */
package com.pelrefen.japanese.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.pelrefen.japanese.ui.theme.AppColors

/**
 * Reads the system dark setting through isSystemInDarkTheme, so an app-level theme override is not
 * followed.
 */
@Composable
fun Modifier.appCard(): Modifier {
    val isDark = isSystemInDarkTheme()
    // Both palettes get the same 70% opacity border.
    val borderColor = if (isDark) AppColors.borderDark.copy(alpha = 0.7f) else AppColors.border.copy(alpha = 0.7f)
    val bgColor = if (isDark) AppColors.bgCardDark else AppColors.bgCard
    val shape = RoundedCornerShape(20.dp)
    // The unclipped shadow comes before clip so it stays visible outside the rounded outline;
    // background and border then share that shape.
    return this
        .shadow(
            elevation = 12.dp,
            shape = shape,
            clip = false,
            ambientColor = Color.Black.copy(alpha = 0.045f),
            spotColor = Color.Black.copy(alpha = 0.06f)
        )
        .clip(shape)
        .background(bgColor)
        .border(1.dp, borderColor, shape)
}

@Composable
fun Modifier.appCardSmall(): Modifier {
    val isDark = isSystemInDarkTheme()
    val borderColor = if (isDark) AppColors.borderDark.copy(alpha = 0.7f) else AppColors.border.copy(alpha = 0.7f)
    val bgColor = if (isDark) AppColors.bgCardDark else AppColors.bgCard
    // Same chain as appCard with a tighter radius.
    val shape = RoundedCornerShape(16.dp)
    return this
        .shadow(
            elevation = 6.dp,
            shape = shape,
            clip = false,
            ambientColor = Color.Black.copy(alpha = 0.03f),
            spotColor = Color.Black.copy(alpha = 0.04f)
        )
        .clip(shape)
        .background(bgColor)
        .border(1.dp, borderColor, shape)
}
