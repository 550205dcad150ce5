/*
 * Configures the AWT frame behind the Compose main window.
 */
package com.pelrefen.japanese.desktop

import androidx.compose.ui.window.FrameWindowScope
import com.pelrefen.japanese.platform.DesktopMainWindow
import java.awt.Dimension

/** Sets the minimum window size and registers the main window with DesktopMainWindow. */
internal fun setUpMainWindow(window: FrameWindowScope) {
    // AWT stops the user from resizing below 900 by 620 pixels.
    window.window.minimumSize = Dimension(900, 620)
    DesktopMainWindow.register(window.window)
}
