/*
 * UI state for the notes screen, which starts as Loading with no items and no toast.
 */
package com.pelrefen.japanese.ui.exam

import com.pelrefen.japanese.data.exam.ExamLoadState

data class QbankNotesUi(
    val state: ExamLoadState = ExamLoadState.Loading,
    val items: List<QbankNoteItem> = emptyList(),
    val toast: String? = null,
)
