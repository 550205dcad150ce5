/*
 * Icons the screens name by role, mapped onto the Material icon set.
 */
package com.pelrefen.japanese.ui.theme

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.ui.graphics.vector.ImageVector

object AppIcons {
    val Back: ImageVector get() = Icons.AutoMirrored.Filled.ArrowBack
    val MenuBook: ImageVector get() = Icons.AutoMirrored.Outlined.MenuBook
}
