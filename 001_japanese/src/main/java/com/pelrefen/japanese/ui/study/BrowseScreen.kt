/*
 * Holds the fixed pieces of the browse screen as private top-level composable lambdas: the
 * heading, the back, search, clear and play icons, and the search placeholder text. Each is one
 * lambda instance, created once, with no parameters, reading only the theme's colors and fonts.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont

private val quickBrowseTitle: @Composable () -> Unit = {
    Text(
        text = "快速浏览",
        style = AppFont.heading,
    )
}

private val backIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.ArrowBack, contentDescription = "返回")
}

private val searchPlaceholderText: @Composable () -> Unit = {
    Text("搜索词汇...", color = AppColors.textPlaceholder, style = AppFont.body)
}

/**
 * A null content description marks the icon as decorative, so accessibility services skip it.
 */
private val searchIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Search, null, tint = AppColors.textPlaceholder)
}

private val clearIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, contentDescription = "清除", tint = AppColors.textPlaceholder)
}

/**
 * Unlike the placeholder-tinted search icons, this one uses the primary color and is fixed at 18
 * dp.
 */
private val playIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.VolumeUp,
        contentDescription = "播放",
        modifier = Modifier.size(18.dp),
        tint = AppColors.primary,
    )
}
