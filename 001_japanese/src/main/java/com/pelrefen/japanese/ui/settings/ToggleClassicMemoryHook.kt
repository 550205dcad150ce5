/*
 * Wraps the view model's toggleClassicMemoryHook as a no-argument function value, forwarding every
 * invocation.
 */
package com.pelrefen.japanese.ui.settings

internal class ToggleClassicMemoryHook(private val viewModel: LearningSettingsViewModel) : () -> Unit {
    override fun invoke() = viewModel.toggleClassicMemoryHook()
}
