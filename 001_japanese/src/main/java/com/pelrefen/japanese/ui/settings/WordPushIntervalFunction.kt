/*
 * Adapts CustomizationSettingsViewModel.setWordPushInterval into an (Int) -> Unit that forwards
 * each interval unchanged.
 */
package com.pelrefen.japanese.ui.settings

private class WordPushIntervalFunction(
    private val receiver: CustomizationSettingsViewModel
) : (Int) -> Unit {
    override fun invoke(interval: Int) {
        receiver.setWordPushInterval(interval)
    }
}
