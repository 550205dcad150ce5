/*
 * Wraps the view model's toggleSimpleRelatedWords as a no-argument function value, forwarding
 * every invocation.
 */
package com.pelrefen.japanese.ui.settings

internal class ToggleSimpleRelatedWords(private val viewModel: LearningSettingsViewModel) : () -> Unit {
    override fun invoke() = viewModel.toggleSimpleRelatedWords()
}
