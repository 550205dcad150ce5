/*
 * Wraps a bound reference to the view model's updateInput as a one-String function; invoke casts
 * the stored receiver and forwards the text unchanged.
 */
package com.pelrefen.japanese.ui.tools

import kotlin.jvm.internal.FunctionReferenceImpl

internal class TextExtractorUpdateInputRef(
    viewModel: Any
) : FunctionReferenceImpl(
    1,
    viewModel,
    TextExtractorViewModel::class.java,
    "updateInput",
    "updateInput(Ljava/lang/String;)V",
    0
),
    Function1<String, Unit> {

    override fun invoke(input: String) {
        (receiver as TextExtractorViewModel).updateInput(input)
    }
}
