/*
 * Unregisters the given listener from the KeyValueStore when the Compose DisposableEffect using
 * this result leaves composition, so key changes stop reaching it.
 */
package com.pelrefen.japanese.ui.home

import androidx.compose.runtime.DisposableEffectResult
import com.pelrefen.japanese.platform.KeyValueStore

class PrefsListenerEffect(
    private val prefs: KeyValueStore,
    private val listener: (String?) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        prefs.removeChangeListener(listener)
    }
}
