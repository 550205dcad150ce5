/*
 * Wraps the view model's toggleAutoAdvanceOnCorrect as a no-argument function value, forwarding
 * every invocation.
 */
package com.pelrefen.japanese.ui.settings

internal class ToggleAutoAdvanceOnCorrect(private val viewModel: LearningSettingsViewModel) : () -> Unit {
    override fun invoke() = viewModel.toggleAutoAdvanceOnCorrect()
}
