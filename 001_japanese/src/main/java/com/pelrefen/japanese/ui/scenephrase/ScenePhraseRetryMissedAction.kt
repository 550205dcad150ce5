/*
 * Wraps one view model's retryMissed as a zero-argument callback that UI code can hold and call
 * like a lambda.
 */
package com.pelrefen.japanese.ui.scenephrase

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to ScenePhraseViewModel.retryMissed on the given view model.
internal class ScenePhraseRetryMissedAction(receiver: Any) :
    FunctionReferenceImpl(0, receiver, ScenePhraseViewModel::class.java, "retryMissed", "retryMissed()V", 0),
    Function0<Unit> {
    /**
     * Needs a ScenePhraseViewModel receiver; any other object makes this cast throw when the
     * callback runs.
     */
    override fun invoke() = (receiver as ScenePhraseViewModel).retryMissed()
}
