/*
 * No-argument function object that triggers viewModel.parse() when it is invoked.
 */
package com.pelrefen.japanese.ui.library

internal class CsvImportParseAction(
    private val viewModel: CsvImportViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.parse()
    }
}
