/*
 * Supplies desktop values for the shared platform hooks: camera and shake report as absent, the
 * shake and system-bar composables do nothing, and the Chinese serif family is built once, on
 * first use, from the OS name.
 */
package com.pelrefen.japanese.platform

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.SystemFont

// 桌面端没有手机摇晃/相机概念：摇一摇检测不启动，拍照功能不可用。
val hasCamera: Boolean get() = false

val isDesktop: Boolean get() = true

/**
 * The body is empty, so onShake is never called, whatever enabled is.
 */
@Composable
fun ShakeDetector(enabled: Boolean, onShake: () -> Unit) {
    // 桌面端无传感器，no-op
}

@Composable
fun PlatformSystemBars(darkTheme: Boolean) {
    // 桌面端无事可做，no-op
}

/**
 * 中文正文衬线字体（宋体风格）。
 *
 * 用 SystemFont 按平台指定宋体：macOS 用"宋体-简"（Songti SC），其他平台用 "SimSun"（宋体）。
 * 提供 Normal / SemiBold / Bold 三档字重。
 */
val chineseSerifFamily: FontFamily by lazy {
    // A missing os.name becomes empty and falls through to SimSun; lowercasing lets "Mac OS X"
    // match "mac".
    val os = System.getProperty("os.name").orEmpty().lowercase()
    val isMac = "mac" in os
    val family = if (isMac) "Songti SC" else "SimSun"
    FontFamily(
        SystemFont(family, FontWeight.Normal),
        SystemFont(family, FontWeight.SemiBold),
        SystemFont(family, FontWeight.Bold),
    )
}
