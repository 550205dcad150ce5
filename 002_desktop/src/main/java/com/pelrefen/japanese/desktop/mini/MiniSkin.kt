/*
 * Lists the selectable skins in display order, each with its label.
 */
package com.pelrefen.japanese.desktop.mini

/** The four selectable skins, each with a display label. */
enum class MiniSkin(val label: String) {
    NOTE("便签"),
    TERMINAL("终端"),
    TOAST("系统通知"),
    PLAIN("极简胶囊"),
}
