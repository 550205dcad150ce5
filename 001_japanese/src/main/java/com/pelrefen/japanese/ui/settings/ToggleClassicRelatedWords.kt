/*
 * Wraps the view model's toggleClassicRelatedWords as a no-argument function value, forwarding
 * every invocation.
 */
package com.pelrefen.japanese.ui.settings

internal class ToggleClassicRelatedWords(private val viewModel: LearningSettingsViewModel) : () -> Unit {
    override fun invoke() = viewModel.toggleClassicRelatedWords()
}
