/*
 * Adapts the view model's setFontSizeLevel into a one-argument function, passing each
 * FontSizeLevel straight through unchanged.
 */
package com.pelrefen.japanese.ui.settings

import com.pelrefen.japanese.ui.theme.FontSizeLevel

internal class SetFontSizeLevel(private val viewModel: LearningSettingsViewModel) : (FontSizeLevel) -> Unit {
    override fun invoke(level: FontSizeLevel) = viewModel.setFontSizeLevel(level)
}
