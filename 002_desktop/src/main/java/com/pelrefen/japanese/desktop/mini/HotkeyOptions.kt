/*
 * Supplies the fixed global hotkey presets, using Mac key glyphs for labels on Mac while the
 * strokes stay the same on every platform.
 */
package com.pelrefen.japanese.desktop.mini

import com.pelrefen.japanese.platform.PlatformContext

/**
 * Preset combos; the first one is the default. Labels/glyphs follow the platform.
 */
object HotkeyOptions {
    val all: List<HotkeyOption> = listOf(
        HotkeyOption(if (PlatformContext.isMac) "⌃⇧Space" else "Ctrl+Shift+Space", "control shift SPACE"),
        HotkeyOption("F9", "F9"),
        HotkeyOption(if (PlatformContext.isMac) "⌃⌥M" else "Ctrl+Alt+M", "control alt M"),
        HotkeyOption(if (PlatformContext.isMac) "⌃⇧Z" else "Ctrl+Shift+Z", "control shift Z"),
    )
    val default get() = all.first()
    /**
     * Maps a stored stroke back to its preset, falling back to the first entry for null or unknown
     * strokes.
     */
    fun byStroke(stroke: String?) = all.firstOrNull { it.stroke == stroke } ?: default
}
