/*
 * Writes the given size into the Compose window state, which resizes the mini window.
 */
package com.pelrefen.japanese.desktop.mini

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowState

/** 把小窗尺寸设为给定大小。 */
internal fun applyMiniWindowSize(windowState: WindowState, size: DpSize) {
    windowState.size = size
}
