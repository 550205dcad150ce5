/*
 * Helpers for the question-bank notes screen that hold per-question UI state in Compose
 * MutableState: expanded question ids, the note draft text and the id being edited.
 */
package com.pelrefen.japanese.ui.exam

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.CreationExtras
import com.pelrefen.japanese.data.exam.QbankQuestion
import com.pelrefen.japanese.ui.theme.AppColors

private fun CreationExtras.qbankNotesViewModel(): QbankNotesViewModel = QbankNotesViewModel()

private fun toggleNoteExpanded(q: QbankQuestion, expanded: MutableState<Set<Int>>) {
    // Each toggle assigns a new set with the id added or removed, so Compose sees the change.
    expanded.value = if (expanded.value.contains(q.id))
        expanded.value - q.id
    else
        expanded.value + q.id
}

@Composable
private fun RowScope.noteToggleLabel(q: QbankQuestion, expanded: MutableState<Set<Int>>) {
    Text(
        if (expanded.value.contains(q.id)) "收起题目" else "看题目",
        color = AppColors.primary,
        fontSize = 13.sp,
    )
}

// Note drafts are capped at 500 characters.
private fun noteDraftChanged(draft: MutableState<String>, it: String) {
    // Pasting 600 characters keeps only the first 500.
    draft.value = it.take(500)
}

private fun startEditingNote(item: QbankNoteItem, q: QbankQuestion, draft: MutableState<String>, editing: MutableState<Int?>) {
    // Loads the saved note into the draft before marking this question as the one being edited.
    draft.value = item.note
    editing.value = q.id
}
