/*
 * One bottom-bar tab, pairing a destination screen with its label and per-state icons.
 */
package com.pelrefen.japanese.ui.navigation

import androidx.compose.ui.graphics.vector.ImageVector

data class BottomNavItem(
    val screen: Screen,
    val label: String,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector
)
