/*
 * Groups a text label, a vector icon and a colour into one display style.
 */
package com.pelrefen.japanese.ui.announcement

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class AnnouncementKindStyle(
    val label: String,
    val icon: ImageVector,
    val color: Color,
)
