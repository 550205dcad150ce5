/*
 * Applies opacity and the capture-hiding preference to the mini window, and does nothing while it
 * is hidden.
 */
package com.pelrefen.japanese.desktop.mini

import androidx.compose.runtime.State
import androidx.compose.ui.window.FrameWindowScope

import com.pelrefen.japanese.platform.PlatformContext

/** 只有窗口可见时才套用透明度与隐私窗口属性。 */
internal fun applyWindowEffects(
    visible: Boolean,
    thisWindow: FrameWindowScope,
    prefs: MiniStudyPrefs,
    alpha: State<Float>,
) {
    if (!visible) return
    // 非 mac 平台直接设置窗口透明度，失败时忽略。
    if (!PlatformContext.isMac) runCatching { thisWindow.window.setOpacity(alpha.value) }
    // Runs on every platform with the fixed key "yz-mini" and the saved hideFromCapture flag.
    StealthWindow.apply(thisWindow.window, "yz-mini", prefs.hideFromCapture)
}
