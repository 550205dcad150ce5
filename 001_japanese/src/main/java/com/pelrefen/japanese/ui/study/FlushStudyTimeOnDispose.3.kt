/*
 * Disposal result for a Compose DisposableEffect that tells the view model to flush study time
 * when the effect is disposed.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.runtime.DisposableEffectResult

class FlushStudyTimeOnDispose(private val viewModel: StudyViewModel) : DisposableEffectResult {
    override fun dispose() {
        viewModel.flushStudyTime()
    }
}
