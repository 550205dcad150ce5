/*
 * Wraps a bound reference to the view model's extractWords as a no-argument function; invoke casts
 * the stored receiver back and calls it.
 */
package com.pelrefen.japanese.ui.tools

import kotlin.jvm.internal.FunctionReferenceImpl

internal class TextExtractorExtractWordsRef(
    viewModel: Any
) : FunctionReferenceImpl(
    0,
    viewModel,
    TextExtractorViewModel::class.java,
    "extractWords",
    "extractWords()V",
    0
),
    Function0<Unit> {

    override fun invoke() {
        (receiver as TextExtractorViewModel).extractWords()
    }
}
