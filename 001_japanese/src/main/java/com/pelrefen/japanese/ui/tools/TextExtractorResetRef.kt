/*
 * Wraps a bound reference to the view model's reset as a no-argument function; invoke casts the
 * stored receiver and calls it.
 */
package com.pelrefen.japanese.ui.tools

import kotlin.jvm.internal.FunctionReferenceImpl

internal class TextExtractorResetRef(
    viewModel: Any
) : FunctionReferenceImpl(
    0,
    viewModel,
    TextExtractorViewModel::class.java,
    "reset",
    "reset()V",
    0
),
    Function0<Unit> {

    override fun invoke() {
        (receiver as TextExtractorViewModel).reset()
    }
}
