/*
 * Wraps the view model's toggleEndlessMode as a no-argument function value, forwarding every
 * invocation.
 */
package com.pelrefen.japanese.ui.settings

internal class ToggleEndlessMode(private val viewModel: LearningSettingsViewModel) : () -> Unit {
    override fun invoke() = viewModel.toggleEndlessMode()
}
