/*
 * Frees shadow reading's audio resources when the Compose effect leaves, releasing the recorder
 * before the player engine.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.pelrefen.japanese.platform.AudioPlayerEngine
import com.pelrefen.japanese.platform.AudioRecorder

internal class ShadowReadingDisposeEffect(
    private val scope: DisposableEffectScope,
    private val engine: AudioPlayerEngine,
    private val recorder: AudioRecorder,
) : DisposableEffectResult {
    override fun dispose() {
        // Recorder release failures are ignored so the player is still released.
        scope.runCatching { recorder.release() }
        // An exception from this call is not caught and leaves dispose.
        engine.release()
    }
}
