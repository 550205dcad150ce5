/*
 * Wraps a profile view model as a function object that forwards each chosen learning mode to it.
 */
package com.pelrefen.japanese.ui.profile

import com.pelrefen.japanese.domain.model.LearningMode

private class SetLearningModeReference(
    private val viewModel: ProfileViewModel,
) : (LearningMode) -> Unit {
    override fun invoke(value: LearningMode) {
        viewModel.setLearningMode(value)
    }
}
