/*
 * One-argument function object that passes the received list name to viewModel.setListName.
 */
package com.pelrefen.japanese.ui.library

internal class CsvImportSetListNameAction(
    private val viewModel: CsvImportViewModel,
) : Function1<String, Unit> {
    override fun invoke(listName: String) {
        viewModel.setListName(listName)
    }
}
