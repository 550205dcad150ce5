/*
 * Wraps a bound reference to the view model's reset as a no-argument function; invoke calls it on the
 * stored view model.
 */
package com.pelrefen.japanese.ui.tools

internal class TextExtractorResetRef(
    private val viewModel: TextExtractorViewModel
) : Function0<Unit> {

    override fun invoke() {
        viewModel.reset()
    }
}
