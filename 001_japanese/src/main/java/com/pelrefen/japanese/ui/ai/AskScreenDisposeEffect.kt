/*
 * Flushes the view model's study time when the screen's effect is disposed.
 */
package com.pelrefen.japanese.ui.ai

import androidx.compose.runtime.DisposableEffectResult

class AskScreenDisposeEffect(private val viewModel: AskViewModel) : DisposableEffectResult {
    override fun dispose() = viewModel.flushStudyTime()
}
