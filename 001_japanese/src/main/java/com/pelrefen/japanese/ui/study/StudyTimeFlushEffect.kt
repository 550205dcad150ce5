/*
 * Acts as a Compose effect's cleanup that tells the review view model to flush study time.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.runtime.DisposableEffectResult

internal class StudyTimeFlushEffect(private val viewModel: ReviewViewModel) : DisposableEffectResult {
    override fun dispose() {
        viewModel.flushStudyTime()
    }
}
