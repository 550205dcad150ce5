/*
 * Reusable no-argument callback that moves the view model to the next subtitle line.
 */
package com.pelrefen.japanese.ui.listen

internal class NextLineCallback(private val vm: ListenPlayerViewModel) : Function0<Unit> {
    override fun invoke() = vm.goToNextLine()
}
