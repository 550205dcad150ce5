/*
 * Returned from a disposable effect, so Compose calls the view model's flushStudyTime when it
 * disposes that effect.
 */
package com.pelrefen.japanese.ui.exam

import androidx.compose.runtime.DisposableEffectResult

/** Flushes the accumulated study time when the screen leaves composition. */
private class FlushStudyTimeOnDispose(
    private val viewModel: QbankPracticeViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.flushStudyTime()
    }
}
