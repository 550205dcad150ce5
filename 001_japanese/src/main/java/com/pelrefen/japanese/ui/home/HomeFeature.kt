package com.pelrefen.japanese.ui.home

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** 首页功能项数据 */
data class HomeFeature(
    val icon: ImageVector,
    val label: String,
    val color: Color,
    val subtitle: String? = null,
    val isProOnly: Boolean = false,
    val usageKey: String = label,
    val action: () -> Unit,
)
