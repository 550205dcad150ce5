/*
 * Wraps the view model's toggleSimpleMemoryHook as a no-argument function value, forwarding every
 * invocation.
 */
package com.pelrefen.japanese.ui.settings

internal class ToggleSimpleMemoryHook(private val viewModel: LearningSettingsViewModel) : () -> Unit {
    override fun invoke() = viewModel.toggleSimpleMemoryHook()
}
