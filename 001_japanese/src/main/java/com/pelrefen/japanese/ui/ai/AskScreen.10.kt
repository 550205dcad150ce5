/*
 * Supplies the buttons for a history deletion dialog, and both close the dialog by setting the
 * shared confirm state to null.
 */
package com.pelrefen.japanese.ui.ai

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.pelrefen.japanese.data.exam.AskAnswer

// The two text buttons used in the history confirmation dialog: one deletes the chosen
// answer and closes the dialog, the other simply closes the dialog.
@Composable
private fun HistoryConfirmButton(
    onDelete: (AskAnswer) -> Unit,
    item: AskAnswer,
    confirm: MutableState<AskAnswer?>,
) {
    // The item is deleted first, and then the confirm state is cleared.
    TextButton(onClick = {
        onDelete(item)
        confirm.value = null
    }) {
        Text("删除")
    }
}

@Composable
private fun HistoryDismissButton(confirm: MutableState<AskAnswer?>) {
    // Clears the state without calling any delete, so the answer stays.
    TextButton(onClick = { confirm.value = null }) {
        Text("取消")
    }
}
