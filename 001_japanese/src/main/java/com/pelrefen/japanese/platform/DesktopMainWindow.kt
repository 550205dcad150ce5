/*
 * Keeps the app's main window for desktop code, reapplying the current icon badge count when the
 * window is registered.
 */
package com.pelrefen.japanese.platform

import java.awt.Window

object DesktopMainWindow {
    @Volatile
    private var window: Window? = null

    fun getWindow(): Window? = window

    fun register(window: Window) {
        DesktopMainWindow.window = window
        runCatching { applyPlatformIconBadge(AppIconBadge.count.value) }
    }
}
