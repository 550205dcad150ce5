/*
 * Turns CustomizationSettingsViewModel.setWordPushEnabled into a (Boolean) -> Unit that forwards
 * each toggle value unchanged.
 */
package com.pelrefen.japanese.ui.settings

private class WordPushEnabledFunction(
    private val receiver: CustomizationSettingsViewModel
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        receiver.setWordPushEnabled(enabled)
    }
}
