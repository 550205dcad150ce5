/*
 * Wraps the view model's toggleAutoPlay as a no-argument function value, forwarding every
 * invocation.
 */
package com.pelrefen.japanese.ui.settings

internal class ToggleAutoPlay(private val viewModel: LearningSettingsViewModel) : () -> Unit {
    override fun invoke() = viewModel.toggleAutoPlay()
}
