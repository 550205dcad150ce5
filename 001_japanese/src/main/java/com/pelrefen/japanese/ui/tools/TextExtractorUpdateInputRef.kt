/*
 * Wraps a bound reference to the view model's updateInput as a one-String function; invoke forwards
 * the text unchanged to the stored view model.
 */
package com.pelrefen.japanese.ui.tools

internal class TextExtractorUpdateInputRef(
    private val viewModel: TextExtractorViewModel
) : Function1<String, Unit> {

    override fun invoke(input: String) {
        viewModel.updateInput(input)
    }
}
