/*
 * Loads the bank list for one review page and publishes it as a QbankReviewBanksUi through a
 * read-only StateFlow. The page stays in Loading until load is called. Load first asks the linker
 * whether a blocking state applies, then fetches from source by kind. It maps the response, or any
 * exception, into the load state.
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

/** Serves both the due review and the wrong book pages — they're the same shape, differing
 *  only in the endpoint and copy. [kind] picks which. */
class QbankReviewBanksViewModel(
    kind: ReviewBanksKind,
    private val source: QbankSource = QbankRepository,
    private val linker: ExamLinker = DefaultExamLinker,
) : ViewModel() {
    private val _ui = MutableStateFlow(QbankReviewBanksUi(kind = kind))
    val ui: StateFlow<QbankReviewBanksUi> = _ui.asStateFlow()

    fun load() {
        viewModelScope.launch {
            // A non-null state from the linker is shown instead of loading the banks.
            linker.ensure()?.let { _ui.update { s -> s.copy(state = it) }; return@launch }
            try {
                val res = if (_ui.value.kind == ReviewBanksKind.DUE) source.reviewBanks() else source.wrongBanks()
                // A null total counts as zero, and a zero total gives the Empty state with the
                // kind's emptySubtitle instead of Ready, whatever banks holds.
                val total = res.total ?: 0
                _ui.update { s ->
                    s.copy(
                        state = if (total == 0) ExamLoadState.Empty(s.emptySubtitle) else ExamLoadState.Ready,
                        total = total,
                        banks = res.banks ?: emptyList(),
                    )
                }
            } catch (e: Exception) { _ui.update { s -> s.copy(state = e.toExamState()) } }
        }
    }
}
