/*
 * Reusable no-argument callback that moves the view model to the previous subtitle line.
 */
package com.pelrefen.japanese.ui.listen

internal class PreviousLineCallback(private val vm: ListenPlayerViewModel) : Function0<Unit> {
    override fun invoke() = vm.goToPreviousLine()
}
