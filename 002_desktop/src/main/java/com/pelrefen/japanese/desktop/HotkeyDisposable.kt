/*
 * Compose disposal result that unregisters the global hotkey when its effect is disposed.
 */
package com.pelrefen.japanese.desktop

import androidx.compose.runtime.DisposableEffectResult

import com.pelrefen.japanese.desktop.mini.GlobalHotkey

class HotkeyDisposable(private val hotkey: GlobalHotkey) : DisposableEffectResult {
    override fun dispose() {
        hotkey.unregister()
    }
}
