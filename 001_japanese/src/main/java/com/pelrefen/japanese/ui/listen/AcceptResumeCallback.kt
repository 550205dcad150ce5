/*
 * Reusable no-argument callback that accepts the view model's resume offer.
 */
package com.pelrefen.japanese.ui.listen

internal class AcceptResumeCallback(private val vm: ListenPlayerViewModel) : Function0<Unit> {
    override fun invoke() = vm.acceptResume()
}
