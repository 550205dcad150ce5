/*
 * Wraps reads and writes of Compose state holders in plain functions; the UI value is read-only,
 * while expanded, editing and draft each have a getter and setter.
 */
package com.pelrefen.japanese.ui.exam

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// State helpers used by the notes screen to read and write its UI, expanded-set, editing-index and draft values.
private fun qbankNotesScreenUi(uiDelegate: State<QbankNotesUi>): QbankNotesUi = uiDelegate.value

/**
 * Reading value during composition makes the caller recompose when it later changes.
 */
private fun qbankNotesScreenExpanded(expandedDelegate: MutableState<Set<Int>>): Set<Int> = expandedDelegate.value

/**
 * The whole set is replaced, so changing one index means passing a new set.
 */
private fun setQbankNotesScreenExpanded(expandedDelegate: MutableState<Set<Int>>, expanded: Set<Int>) {
    expandedDelegate.value = expanded
}

private fun qbankNotesScreenEditing(editingDelegate: MutableState<Int?>): Int? = editingDelegate.value

/**
 * Null is stored as given.
 */
private fun setQbankNotesScreenEditing(editingDelegate: MutableState<Int?>, editing: Int?) {
    editingDelegate.value = editing
}

private fun qbankNotesScreenDraft(draftDelegate: MutableState<String>): String = draftDelegate.value

private fun setQbankNotesScreenDraft(draftDelegate: MutableState<String>, draft: String) {
    draftDelegate.value = draft
}
