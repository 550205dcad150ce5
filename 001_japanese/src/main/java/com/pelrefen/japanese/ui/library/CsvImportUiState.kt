/*
 * One immutable snapshot of CSV import state, from raw input through the parse result to the
 * import outcome, changed via data-class copy().
 */
package com.pelrefen.japanese.ui.library

import com.pelrefen.japanese.service.CsvImportParser
import com.pelrefen.japanese.service.ImportEntry
import com.pelrefen.japanese.service.ImportSummary

data class CsvImportUiState(
    val rawText: String = "",
    val fileName: String? = null,
    val listName: String = "",
    val parsed: CsvImportParser.Result? = null,
    val isImporting: Boolean = false,
    val summary: ImportSummary? = null,
    val error: String? = null,
) {
    /**
     * Stays empty until a parse result exists, so callers need no null check.
     */
    val entries: List<ImportEntry> get() = parsed?.entries ?: emptyList()
    /**
     * Takes at most PREVIEW_ROWS entries; three entries yield three rows.
     */
    val previewRows: List<ImportEntry> get() = entries.take(PREVIEW_ROWS)

    companion object {
        const val PREVIEW_ROWS = 5
    }
}
