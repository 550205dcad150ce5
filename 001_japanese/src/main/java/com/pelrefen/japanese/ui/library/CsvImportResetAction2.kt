/*
 * A second no-argument function object that likewise invokes viewModel.reset().
 */
package com.pelrefen.japanese.ui.library

private class CsvImportResetAction2(
    private val viewModel: CsvImportViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.reset()
    }
}
