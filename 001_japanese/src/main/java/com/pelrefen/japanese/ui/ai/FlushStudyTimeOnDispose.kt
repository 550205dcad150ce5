/*
 * Used as a Compose DisposableEffect result, so that the view model's study time is flushed when
 * the effect is disposed.
 */
package com.pelrefen.japanese.ui.ai

import androidx.compose.runtime.DisposableEffectResult

/**
 * 离开页面时结清学习计时。
 */
class FlushStudyTimeOnDispose(private val viewModel: WritingViewModel) : DisposableEffectResult {
    override fun dispose() {
        viewModel.flushStudyTime()
    }
}
