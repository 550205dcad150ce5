/*
 * Returned from a DisposableEffect block to tie the controller's lifetime to that effect.
 */
package com.pelrefen.japanese.ui.exam

import androidx.compose.runtime.DisposableEffectResult

/**
 * Libera el reproductor de audio del banco de preguntas cuando el efecto sale de la composicion.
 */
class QbankAudioDisposable(private val controller: QbankAudioController) : DisposableEffectResult {
    /**
     * Compose calls this when the effect's keys change or it leaves composition.
     */
    override fun dispose() {
        controller.release()
    }
}
