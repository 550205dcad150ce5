/*
 * Gives content drawn for sharing or export a fixed look, whatever the device's dark mode or font
 * size setting. ShareExportEnvironment nests three overrides around its content: a density with
 * font scale pinned, a MaterialTheme using the light scheme, and a default content color.
 */
package com.pelrefen.japanese.ui.components

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

import com.pelrefen.japanese.ui.theme.AppColors

/** Fixed light color scheme for share/export rendering — stable regardless of dark mode. */
val ShareExportColorScheme: ColorScheme = lightColorScheme(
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
    error = Color(0xFFEF4444),
    onError = Color.White,
    outline = AppColors.border,
)

/**
 * Wraps a composable tree rendered for share/export.
 * - Locks [LocalDensity.current.fontScale] to 1.0f (ignore system font scaling)
 * - Overrides [LocalContentColor] + [MaterialTheme.colorScheme] with fixed light palette
 */
@Composable
fun ShareExportEnvironment(content: @Composable () -> Unit) {
    val currentDensity = LocalDensity.current
    // Keeps the device's pixel density, so dp sizes are unchanged, but sets fontScale to 1, so sp
    // text ignores the user's font scaling.
    val lockedDensity = Density(
        density = currentDensity.density,
        fontScale = 1.0f,
    )
    CompositionLocalProvider(LocalDensity provides lockedDensity) {
        // Typography and shapes are read from the enclosing theme and passed back in, so only
        // colors change.
        MaterialTheme(
            colorScheme = ShareExportColorScheme,
            typography = MaterialTheme.typography,
            shapes = MaterialTheme.shapes,
        ) {
            // Text and icons with no explicit color fall back to the light onSurface instead of
            // the outer theme's color.
            CompositionLocalProvider(
                LocalContentColor provides ShareExportColorScheme.onSurface,
            ) {
                content()
            }
        }
    }
}
