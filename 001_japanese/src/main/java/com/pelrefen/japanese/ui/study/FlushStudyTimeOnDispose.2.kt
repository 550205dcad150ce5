/*
 * Lets a Compose disposable effect flush the GrindViewModel's pending study time when it leaves
 * composition.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.runtime.DisposableEffectResult

/**
 * Flush pending time on dispose.
 */
class FlushStudyTimeOnDispose(private val viewModel: GrindViewModel) : DisposableEffectResult {
    override fun dispose() {
        viewModel.flushStudyTime()
    }
}
