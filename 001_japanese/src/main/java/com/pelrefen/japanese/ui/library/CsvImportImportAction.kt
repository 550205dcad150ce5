/*
 * No-argument function object that calls viewModel.import_() when it is invoked.
 */
package com.pelrefen.japanese.ui.library

internal class CsvImportImportAction(
    private val viewModel: CsvImportViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.import_()
    }
}
