/*
 * Wraps the view model's toggleSimpleExamples as a no-argument function value, forwarding every
 * invocation.
 */
package com.pelrefen.japanese.ui.settings

internal class ToggleSimpleExamples(private val viewModel: LearningSettingsViewModel) : () -> Unit {
    override fun invoke() = viewModel.toggleSimpleExamples()
}
