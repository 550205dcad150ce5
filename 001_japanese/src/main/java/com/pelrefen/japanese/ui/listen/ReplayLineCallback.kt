/*
 * Reusable no-argument callback that makes the view model replay its current line.
 */
package com.pelrefen.japanese.ui.listen

internal class ReplayLineCallback(private val vm: ListenPlayerViewModel) : Function0<Unit> {
    override fun invoke() = vm.replayCurrentLine()
}
