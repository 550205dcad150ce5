/*
 * Sets the window's opacity from the current alpha value, and runCatching drops any exception the
 * window throws.
 */
package com.pelrefen.japanese.desktop.mini

import androidx.compose.runtime.State
import androidx.compose.ui.window.FrameWindowScope

/** 只设置窗口透明度，失败时忽略。 */
internal fun applyOpacity(thisWindow: FrameWindowScope, alpha: State<Float>) {
    runCatching { thisWindow.window.setOpacity(alpha.value) }
}
