/*
 * Supplies the app's Material 3 theme: two fixed color schemes built from AppColors tokens, one
 * light and one dark, and a composable that picks one by the darkTheme flag. It then updates the
 * platform system bars and provides the chosen colors and AppTypography to its content.
 */
package com.pelrefen.japanese.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.pelrefen.japanese.platform.PlatformSystemBars

/**
 * Light palette. Secondary repeats primary, so secondary-colored components match primary ones.
 * Error and onError use the same values as the dark scheme.
 */
private val LightColorScheme = lightColorScheme(
    primary = AppColors.primary,
    onPrimary = Color.White,
    primaryContainer = AppColors.primaryLight,
    onPrimaryContainer = AppColors.primaryText,
    secondary = AppColors.primary,
    background = AppColors.bgPage,
    onBackground = AppColors.textPrimary,
    surface = AppColors.bgCard,
    onSurface = AppColors.textPrimary,
    surfaceVariant = AppColors.bgInset,
    onSurfaceVariant = AppColors.textSecondary,
    outline = AppColors.border,
    error = Color(0xFFEF4444),
    onError = Color.White,
)

/**
 * Dark counterpart built from the DM and Dark variants of the same tokens, mapped to the same
 * roles as the light scheme.
 */
private val DarkColorScheme = darkColorScheme(
    primary = AppColors.primaryDM,
    onPrimary = Color.White,
    primaryContainer = AppColors.primaryLightDM,
    onPrimaryContainer = AppColors.primaryTextDM,
    secondary = AppColors.primaryDM,
    background = AppColors.bgPageDark,
    onBackground = AppColors.textPrimaryDark,
    surface = AppColors.bgCardDark,
    onSurface = AppColors.textPrimaryDark,
    surfaceVariant = AppColors.bgInsetDark,
    onSurfaceVariant = AppColors.textSecondaryDark,
    outline = AppColors.borderDark,
    error = Color(0xFFEF4444),
    onError = Color.White,
)

/**
 * darkTheme defaults to the system setting, so callers pass it only to force one mode. The same
 * flag drives both the color scheme and the system bars.
 */
@Composable
fun PelrefenTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme

    // Sync the platform system bars with the current theme.
    PlatformSystemBars(darkTheme = darkTheme)

    MaterialTheme(
        colorScheme = colorScheme,
        typography = AppTypography,
        content = content,
    )
}
