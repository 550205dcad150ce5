/*
 * Wraps a bound reference to the view model's extractWords as a no-argument function; invoke calls it
 * on the stored view model.
 */
package com.pelrefen.japanese.ui.tools

internal class TextExtractorExtractWordsRef(
    private val viewModel: TextExtractorViewModel
) : Function0<Unit> {

    override fun invoke() {
        viewModel.extractWords()
    }
}
