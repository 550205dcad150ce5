/*
 * Binds one system-wide key combination at a time through a keymaster Provider that is created on
 * first use, and forwards each press to the EDT. register first drops any previous binding, so
 * current holds at most one stroke. dispose also stops the provider, and a later register creates
 * a new one.
 */
package com.pelrefen.japanese.desktop.mini

import com.tulskiy.keymaster.common.Provider
import com.pelrefen.japanese.platform.AppLog
import javax.swing.KeyStroke
import javax.swing.SwingUtilities

/**
 * Registers a system-wide hotkey via [com.tulskiy.keymaster]. The callback is
 * marshalled onto the EDT so callers touch Compose state safely. Best-effort:
 * [register] returns false if the combo can't be parsed or bound.
 */
class GlobalHotkey {
    private var provider: Provider? = null
    private var current: KeyStroke? = null

    fun register(stroke: String, onFire: () -> Unit): Boolean {
        unregister()
        // An unparsable accelerator string gives null here, so the method returns false before the
        // provider is touched, with the old binding already released.
        val ks = KeyStroke.getKeyStroke(stroke) ?: return false
        return runCatching {
            val p = provider ?: Provider.getCurrentProvider(false).also { provider = it }
            p.register(ks) { SwingUtilities.invokeLater(onFire) }
            current = ks
            true
        }.onFailure { AppLog.w("Hotkey", "register $stroke failed: ${it.message}") }.isSuccess
    }

    fun unregister() {
        // A failing unregister is ignored so that current is still cleared.
        current?.let { ks -> runCatching { provider?.unregister(ks) } }
        current = null
    }

    fun dispose() {
        unregister()
        runCatching { provider?.stop() }
        provider = null
    }
}
