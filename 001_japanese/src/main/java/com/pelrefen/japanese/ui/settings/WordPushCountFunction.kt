/*
 * Exposes CustomizationSettingsViewModel.setWordPushCount as an (Int) -> Unit that forwards each
 * count unchanged.
 */
package com.pelrefen.japanese.ui.settings

private class WordPushCountFunction(
    private val receiver: CustomizationSettingsViewModel
) : (Int) -> Unit {
    override fun invoke(count: Int) {
        receiver.setWordPushCount(count)
    }
}
