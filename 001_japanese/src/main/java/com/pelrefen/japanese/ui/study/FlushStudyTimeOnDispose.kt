/*
 * Effect cleanup that calls flushStudyTime on the view model when disposed.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.runtime.DisposableEffectResult

class FlushStudyTimeOnDispose(private val viewModel: ConjugationViewModel) : DisposableEffectResult {
    override fun dispose() {
        viewModel.flushStudyTime()
    }
}

/**
 * Flush pending time on dispose.
 */
class GrindFlushStudyTimeOnDispose(private val viewModel: GrindViewModel) : DisposableEffectResult {
    override fun dispose() {
        viewModel.flushStudyTime()
    }
}

class StudyFlushStudyTimeOnDispose(private val viewModel: StudyViewModel) : DisposableEffectResult {
    override fun dispose() {
        viewModel.flushStudyTime()
    }
}
