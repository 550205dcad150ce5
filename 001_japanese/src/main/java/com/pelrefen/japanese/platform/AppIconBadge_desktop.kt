/*
 * Desktop badge: shows the count on the main window's taskbar icon through AWT Taskbar and draws a
 * circular badge image when only image badges are supported.
 */
package com.pelrefen.japanese.platform

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.Taskbar
import java.awt.image.BufferedImage

actual fun applyPlatformIconBadge(count: Int) {
    // With no main window or no taskbar support, nothing happens, so this is safe to call early.
    val window = DesktopMainWindow.getWindow() ?: return
    if (!Taskbar.isTaskbarSupported()) return
    val taskbar = Taskbar.getTaskbar()
    // Prefer text badges, then numeric ones, then a drawn image on the window icon.
    when {
        taskbar.isSupported(Taskbar.Feature.ICON_BADGE_TEXT) ->
            taskbar.setIconBadge(if (count > 0) badgeText(count) else null)
        taskbar.isSupported(Taskbar.Feature.ICON_BADGE_NUMBER) ->
            taskbar.setIconBadge(if (count > 0) count.coerceAtMost(99).toString() else null)
        taskbar.isSupported(Taskbar.Feature.ICON_BADGE_IMAGE_WINDOW) ->
            taskbar.setWindowIconBadge(window, if (count > 0) badgeImage(count) else null)
    }
}

/**
 * Example: 150 gives "99+", and 42 gives "42".
 */
private fun badgeText(count: Int): String = if (count > 99) "99+" else count.toString()

private fun badgeImage(count: Int): BufferedImage {
    val size = 32
    val image = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
    val g = image.createGraphics()
    try {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.color = Color(229, 72, 77)
        g.fillOval(0, 0, size - 1, size - 1)
        g.color = Color.WHITE
        g.stroke = BasicStroke(2f)
        g.drawOval(1, 1, size - 3, size - 3)
        // The image shows plain "99" above 99; there is no room for a plus sign in 32 pixels.
        val text = if (count > 99) "99" else count.toString()
        // One digit starts larger than two.
        var fontSize = if (text.length == 1) 22 else 17
        var font = Font("SansSerif", Font.BOLD, fontSize)
        var metrics = g.getFontMetrics(font)
        // Shrink the font until the text fits inside the circle.
        while (metrics.stringWidth(text) > size - 8 && fontSize > 9) {
            fontSize--
            font = Font("SansSerif", Font.BOLD, fontSize)
            metrics = g.getFontMetrics(font)
        }
        g.font = font
        // Centres horizontally; for example, text 20 pixels wide starts at x = 6.
        val x = (size - metrics.stringWidth(text)) / 2
        // Centres the line box vertically, then adds the ascent because drawString takes the
        // baseline as y.
        val y = (size - metrics.height) / 2 + metrics.ascent
        g.drawString(text, x, y)
    } finally {
        // Frees the graphics context even if drawing throws.
        g.dispose()
    }
    return image
}
