/*
 * Holds the screen state for one question bank in a single StateFlow and loads the bank overview
 * on request. load first marks the screen as loading only when no overview is held yet, and it
 * clears pick mode. It then asks the linker for a state. Only when that state is null does it
 * fetch the overview from the source. On success the state becomes Ready and the title may be
 * replaced; any exception becomes an error state through toExamState. The two toggles only change
 * flags in the same state.
 */
package com.pelrefen.japanese.ui.exam

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrefen.japanese.data.exam.DefaultExamLinker
import com.pelrefen.japanese.data.exam.ExamLinker
import com.pelrefen.japanese.data.exam.ExamLoadState
import com.pelrefen.japanese.data.exam.QbankRepository
import com.pelrefen.japanese.data.exam.QbankSource
import com.pelrefen.japanese.data.exam.toExamState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class QbankBankViewModel(
    val bank: String,
    name: String,
    private val source: QbankSource = QbankRepository,
    private val linker: ExamLinker = DefaultExamLinker,
) : ViewModel() {

    private val _ui = MutableStateFlow(QbankBankUi(title = name))
    val ui: StateFlow<QbankBankUi> = _ui.asStateFlow()

    fun load() {
        // Keeping the previous state while an overview exists lets a reload refresh without
        // blanking content already shown.
        _ui.update {
            it.copy(
                state = if (it.overview == null) ExamLoadState.Loading else it.state,
                pickingMock = false,
            )
        }
        viewModelScope.launch {
            // A non-null state from the linker blocks loading and is shown instead
            val sessionState = linker.ensure()
            if (sessionState != null) {
                _ui.update { it.copy(state = sessionState) }
                return@launch
            }
            try {
                val ov = source.overview(bank)
                // A null or empty bankName keeps the current title, so an empty name from the
                // source leaves the constructor's name in place.
                _ui.update {
                    it.copy(
                        state = ExamLoadState.Ready,
                        overview = ov,
                        title = ov.bankName?.takeIf { n -> n.isNotEmpty() } ?: it.title,
                    )
                }
            } catch (e: Exception) {
                _ui.update { it.copy(state = e.toExamState()) }
            }
        }
    }

    /** Enters or leaves mock-pick mode; entering also reveals all papers. */
    fun setPickingMock(on: Boolean) = _ui.update { it.copy(pickingMock = on, showAllPapers = it.showAllPapers || on) }

    /** Toggles whether all past papers are shown. */
    fun toggleAllPapers() = _ui.update { it.copy(showAllPapers = !it.showAllPapers) }
}
