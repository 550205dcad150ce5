/*
 * Brings the main window up whenever a deep link is waiting, passing both visibility states on to
 * showWindow.
 */
package com.pelrefen.japanese.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.window.WindowState

import java.net.URI

/**
 * 有待处理的深链时把主窗口显示出来。
 */
fun showWindowOnDeepLink(
    pendingDeepLink: State<URI?>,
    windowState: WindowState,
    windowVisible: MutableState<Boolean>,
    miniVisible: MutableState<Boolean>,
) {
    // Any non-null URI triggers it; null leaves both windows untouched.
    if (pendingDeepLink.value != null) {
        showWindow(windowState, windowVisible, miniVisible)
    }
}
