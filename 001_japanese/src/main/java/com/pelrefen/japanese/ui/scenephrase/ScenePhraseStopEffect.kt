/*
 * Gives Compose a dispose hook that calls the view model's stop when the effect leaves composition
 * or restarts.
 */
package com.pelrefen.japanese.ui.scenephrase

import androidx.compose.runtime.DisposableEffectResult

class ScenePhraseStopEffect(private val viewModel: ScenePhraseViewModel) : DisposableEffectResult {
    override fun dispose() {
        viewModel.stop()
    }
}
