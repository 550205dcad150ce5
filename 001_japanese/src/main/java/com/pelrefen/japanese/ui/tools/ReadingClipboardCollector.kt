/*
 * Receives clipboard text from a flow, publishes it to UI state, then fills in its dictionary
 * lookup.
 */
package com.pelrefen.japanese.ui.tools

import androidx.compose.runtime.MutableState
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.service.WordLookupResult
import kotlinx.coroutines.flow.FlowCollector

internal class ReadingClipboardCollector(
    private val app: AppContainer,
    private val clipboardText: MutableState<String?>,
    private val clipboardLookup: MutableState<WordLookupResult?>,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // Null emissions change nothing.
        val t = value ?: return
        clipboardText.value = t
        // Clearing first drops the old result while the new lookup suspends.
        clipboardLookup.value = null
        clipboardLookup.value = app.wordLookupService.lookup(t, t, 0)
    }
}
