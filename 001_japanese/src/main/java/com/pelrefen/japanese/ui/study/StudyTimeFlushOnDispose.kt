/*
 * Flushes the view model's recorded study time when a Compose disposable effect ends.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.runtime.DisposableEffectResult

/** 离开界面时把学习计时落库。 */
class StudyTimeFlushOnDispose(private val viewModel: WorkoutViewModel) : DisposableEffectResult {
  override fun dispose() {
    // Runs when the effect leaves composition or its keys change.
    viewModel.flushStudyTime()
  }
}
