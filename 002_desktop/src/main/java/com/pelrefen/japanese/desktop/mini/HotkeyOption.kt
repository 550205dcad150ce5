package com.pelrefen.japanese.desktop.mini

/** User-selectable global combo: a Swing accelerator string + a display label. */
data class HotkeyOption(val label: String, val stroke: String)
