/*
 * Loads the user's saved question notes into a UI state flow and lets the screen save or clear one
 * note at a time. load first calls the linker's ensure; a non-null result becomes the screen state
 * and the list is not fetched. save writes through the source, then patches the cached list in
 * place rather than reloading. It also sets a toast, which the screen clears with consumeToast.
 */
package com.pelrefen.japanese.ui.exam

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrefen.japanese.data.exam.DefaultExamLinker
import com.pelrefen.japanese.data.exam.ExamLinker
import com.pelrefen.japanese.data.exam.ExamLoadState
import com.pelrefen.japanese.data.exam.QbankListKind
import com.pelrefen.japanese.data.exam.QbankRepository
import com.pelrefen.japanese.data.exam.QbankSource
import com.pelrefen.japanese.data.exam.toExamState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class QbankNotesViewModel(
    private val source: QbankSource = QbankRepository,
    private val linker: ExamLinker = DefaultExamLinker,
) : ViewModel() {

    private val _ui = MutableStateFlow(QbankNotesUi())
    val ui: StateFlow<QbankNotesUi> = _ui.asStateFlow()

    private val emptyHint = "做题时点底部的「笔」，写下的总结会出现在这里，复习到这道题时也会一起显示"

    fun load() {
        viewModelScope.launch {
            linker.ensure()?.let { code ->
                _ui.update { it.copy(state = code) }
                return@launch
            }
            try {
                val notes = source.list(QbankListKind.NOTES, null, null).questionList
                    .map { QbankNoteItem(it, it.note.orEmpty()) }
                _ui.update {
                    it.copy(
                        state = if (notes.isEmpty()) ExamLoadState.Empty(emptyHint) else ExamLoadState.Ready,
                        items = notes,
                    )
                }
            } catch (e: Exception) {
                _ui.update { it.copy(state = e.toExamState()) }
            }
        }
    }

    /** 空串 = 清除这道题的总结。 */
    fun save(questionId: Int, body: String) {
        // Trimming happens before saving, so a body of only whitespace is sent as empty and clears
        // the note.
        val trimmed = body.trim()
        viewModelScope.launch {
            try {
                source.saveNote(questionId, trimmed)
                _ui.update { s ->
                    if (trimmed.isEmpty()) {
                        // Deleting the last note switches the state to Empty with the hint;
                        // otherwise the current state is kept.
                        val left = s.items.filterNot { it.question.id == questionId }
                        s.copy(
                            items = left,
                            state = if (left.isEmpty()) ExamLoadState.Empty(emptyHint) else s.state,
                            toast = "已删除",
                        )
                    } else {
                        s.copy(
                            items = s.items.map {
                                // Only the item with a matching id changes; an id not in the list
                                // leaves items as they are but still shows the saved toast.
                                if (it.question.id == questionId) it.copy(note = trimmed) else it
                            },
                            toast = "已保存",
                        )
                    }
                }
            } catch (_: Exception) {
                // On failure the list is left untouched and only the toast changes.
                _ui.update { it.copy(toast = "保存失败") }
            }
        }
    }

    fun consumeToast() = _ui.update { it.copy(toast = null) }
}
