/*
 * Reusable no-argument callback that dismisses the view model's resume offer.
 */
package com.pelrefen.japanese.ui.listen

internal class DismissResumeCallback(private val vm: ListenPlayerViewModel) : Function0<Unit> {
    override fun invoke() = vm.dismissResume()
}
