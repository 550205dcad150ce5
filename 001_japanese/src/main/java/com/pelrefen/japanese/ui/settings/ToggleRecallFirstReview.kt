/*
 * Wraps the view model's toggleRecallFirstReview as a no-argument function value, forwarding every
 * invocation.
 */
package com.pelrefen.japanese.ui.settings

internal class ToggleRecallFirstReview(private val viewModel: LearningSettingsViewModel) : () -> Unit {
    override fun invoke() = viewModel.toggleRecallFirstReview()
}
