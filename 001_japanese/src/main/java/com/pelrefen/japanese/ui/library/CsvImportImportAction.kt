/*
 * No-argument function object that calls viewModel.import() when it is invoked.
 */
package com.pelrefen.japanese.ui.library

private class CsvImportImportAction(
    private val viewModel: CsvImportViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.import()
    }
}
