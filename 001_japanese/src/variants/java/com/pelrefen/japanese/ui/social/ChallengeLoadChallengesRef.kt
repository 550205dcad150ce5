/*
 * Wraps loadChallenges on one view model as a zero-argument function object, so it can be passed
 * wherever a () -> Unit is expected.
 */
package com.pelrefen.japanese.ui.social

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to ChallengeViewModel.loadChallenges, used as a retry callback.
private class ChallengeLoadChallengesRef(receiver: ChallengeViewModel) :
    FunctionReferenceImpl(
        0,
        receiver,
        ChallengeViewModel::class.java,
        "loadChallenges",
        "loadChallenges()V",
        0,
    ),
    () -> Unit {
    /**
     * The stored receiver is cast back to the view model that was given to the constructor.
     */
    override fun invoke() {
        (receiver as ChallengeViewModel).loadChallenges()
    }
}
