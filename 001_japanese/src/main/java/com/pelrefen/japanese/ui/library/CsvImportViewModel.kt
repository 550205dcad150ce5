/*
 * Holds a CSV word-list import screen's state in one StateFlow, moving from raw text to parsed
 * entries to an import summary or error. New text or a new file clears earlier results; a file is
 * parsed at once, while pasted text waits for parse(). import_() runs the import in
 * viewModelScope.
 */
package com.pelrefen.japanese.ui.library

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.service.CsvImportParser
import com.pelrefen.japanese.service.ImportService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CsvImportViewModel : ViewModel() {
    private val app = AppContainer.instance
    private val importer = ImportService(app)

    private val _uiState = MutableStateFlow(CsvImportUiState())
    val uiState: StateFlow<CsvImportUiState> = _uiState.asStateFlow()

    fun setText(text: String) {
        _uiState.value = _uiState.value.copy(rawText = text, parsed = null, summary = null, error = null)
    }

    fun setFile(name: String, text: String) {
        // Keeps a list name the user already typed; otherwise uses the file name minus its last
        // extension, e.g. "n5.words.csv" gives "n5.words".
        val list = _uiState.value.listName.ifBlank { name.substringBeforeLast('.') }
        _uiState.value = _uiState.value.copy(
            fileName = name,
            rawText = text,
            listName = list,
            parsed = null,
            summary = null,
            error = null
        )
        parse()
    }

    fun setListName(name: String) {
        _uiState.value = _uiState.value.copy(listName = name)
    }

    fun parse() {
        val s = _uiState.value
        // Blank input leaves earlier parsed and error values untouched.
        if (s.rawText.isBlank()) return
        val result = CsvImportParser.parse(s.rawText)
        val validCount = result.entries.count { !it.isBlank }
        // One non-blank entry is enough to clear the error.
        val err = if (validCount == 0)
            "没有识别到词条。每行一条：表记, 读音, 释义（逗号或 Tab 分隔）"
        else null
        _uiState.value = _uiState.value.copy(parsed = result, error = err)
    }

    fun import_() {
        val s = _uiState.value
        val candidate = s.entries.filter { !it.isBlank }
        // Skips when nothing valid remains or an import is already running.
        if (candidate.isEmpty() || s.isImporting) return
        viewModelScope.launch {
            _uiState.value = s.copy(isImporting = true, error = null)
            val result = runCatching { importer.importEntries(candidate, s.listName, "import_csv") }
            // runCatching sets either summary or error, falling back to the exception class name
            // when the message is null.
            _uiState.value = _uiState.value.copy(
                isImporting = false,
                summary = result.getOrNull(),
                error = result.exceptionOrNull()?.let { "导入失败：${it.message ?: it::class.simpleName}" }
            )
        }
    }

    fun reset() {
        _uiState.value = CsvImportUiState()
    }
}
