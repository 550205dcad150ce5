/*
 * Wraps the view model's toggleFsrs as a no-argument function value, forwarding every invocation.
 */
package com.pelrefen.japanese.ui.settings

internal class ToggleFsrs(private val viewModel: LearningSettingsViewModel) : () -> Unit {
    override fun invoke() = viewModel.toggleFsrs()
}
