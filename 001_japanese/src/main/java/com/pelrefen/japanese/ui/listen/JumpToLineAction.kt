/*
 * Click action for a subtitle row: it jumps the view model to the row's line index, then runs
 * onBackToCurrent, in that order.
 */
package com.pelrefen.japanese.ui.listen

import com.pelrefen.japanese.data.listen.TimedLine

internal class JumpToLineAction(
    private val vm: ListenPlayerViewModel,
    private val line: TimedLine,
    private val onBackToCurrent: () -> Unit
) : Function0<Unit> {
    override fun invoke() {
        vm.jumpToLine(line.index)
        onBackToCurrent()
    }
}
