/*
 * Ties a clipboard watcher's lifetime to a Compose DisposableEffect.
 */
package com.pelrefen.japanese.ui.tools

import androidx.compose.runtime.DisposableEffectResult
import com.pelrefen.japanese.platform.ReadingClipboardWatcher

class ReadingClipboardWatcherDisposable(
    private val watcher: ReadingClipboardWatcher,
) : DisposableEffectResult {
    /**
     * Stops the watcher when the effect leaves composition or restarts.
     */
    override fun dispose() = watcher.stop()
}
