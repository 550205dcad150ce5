/*
 * One-argument function object that passes the received text to viewModel.setText.
 */
package com.pelrefen.japanese.ui.library

internal class CsvImportSetTextAction(
    private val viewModel: CsvImportViewModel,
) : Function1<String, Unit> {
    override fun invoke(text: String) {
        viewModel.setText(text)
    }
}
