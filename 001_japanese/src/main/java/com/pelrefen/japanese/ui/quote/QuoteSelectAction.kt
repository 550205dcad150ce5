/*
 * Callable that writes its fixed index into a shared Compose state holder each time it is invoked.
 */
package com.pelrefen.japanese.ui.quote

import androidx.compose.runtime.MutableState

internal class QuoteSelectAction(
    private val index: Int,
    private val selectedQuoteIndex: MutableState<Int?>,
) : () -> Unit {

    // Marks the quote at this index as the selected one.
    override fun invoke() {
        // Calling again re-writes the same index; nothing here resets the value to null.
        selectedQuoteIndex.value = index
    }
}
