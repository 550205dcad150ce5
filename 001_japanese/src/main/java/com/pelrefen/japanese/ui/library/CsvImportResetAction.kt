/*
 * No-argument function object that forwards each call to viewModel.reset().
 */
package com.pelrefen.japanese.ui.library

internal class CsvImportResetAction(
    private val viewModel: CsvImportViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.reset()
    }
}
