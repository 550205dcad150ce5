/*
 * The Material 3 typography that PelrefenTheme installs, built from the AppFont styles so that
 * Material components and app text share one scale.
 */
package com.pelrefen.japanese.ui.theme

import androidx.compose.material3.Typography

val AppTypography = Typography(
    headlineSmall = AppFont.title,
    titleLarge = AppFont.title2,
    titleMedium = AppFont.titleMedium,
    titleSmall = AppFont.label.copy(fontWeight = AppFont.heading.fontWeight),
    bodyLarge = AppFont.body,
    bodyMedium = AppFont.bodyMedium,
    bodySmall = AppFont.caption,
    labelLarge = AppFont.label,
    labelMedium = AppFont.small,
    labelSmall = AppFont.badge,
)
