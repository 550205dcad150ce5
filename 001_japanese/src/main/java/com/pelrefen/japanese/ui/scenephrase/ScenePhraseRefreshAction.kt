/*
 * Wraps one view model's refresh as a zero-argument callback that UI code can hold and call like a
 * lambda.
 */
package com.pelrefen.japanese.ui.scenephrase

// Bound reference to ScenePhraseViewModel.refresh on the given view model.
internal class ScenePhraseRefreshAction(private val receiver: Any) : () -> Unit {
    /**
     * Needs a ScenePhraseViewModel receiver; any other object makes this cast throw when the
     * callback runs.
     */
    override fun invoke() = (receiver as ScenePhraseViewModel).refresh()
}
