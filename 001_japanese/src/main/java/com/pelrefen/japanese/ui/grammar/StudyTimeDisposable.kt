/*
 * Calls flushStudyTime on the view model when the effect that returned this object is disposed.
 */
package com.pelrefen.japanese.ui.grammar

import androidx.compose.runtime.DisposableEffectResult

class StudyTimeDisposable(
    private val viewModel: GrammarStudyViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.flushStudyTime()
    }
}
