/*
 * Click action that passes its fixed subtitle line to the report callback.
 */
package com.pelrefen.japanese.ui.listen

import com.pelrefen.japanese.data.listen.TimedLine

internal class ReportLineAction(
    private val onReport: (TimedLine) -> Unit,
    private val line: TimedLine
) : Function0<Unit> {
    override fun invoke() = onReport(line)
}
