/*
 * Renders one Qbank note entry inside a column. The caller owns the expansion, editing and draft
 * states, so one set of states serves every row. A row is expanded when its question id is in the
 * shared set. It is in edit mode when the shared editing id equals its id, so at most one row
 * edits at a time. Tapping the note copies it into the draft before switching to edit mode, and
 * saving passes the draft to the view model and leaves edit mode.
 */
package com.pelrefen.japanese.ui.exam

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.data.exam.QbankQuestion
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

// One note row of the Qbank notes screen: the labels, the expand toggle,
// the stem and options when expanded, and the note text or its editor.
@Composable
private fun ColumnScope.QbankNoteItemContent(
    q: QbankQuestion,
    item: QbankNoteItem,
    expanded: MutableState<Set<Int>>,
    editing: MutableState<Int?>,
    draft: MutableState<String>,
    viewModel: QbankNotesViewModel,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            "${q.sectionLabelText} · ${q.mondaiLabelText}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
        )
        Spacer(Modifier.weight(1f))
        // The toggle builds a new set instead of mutating the old one, so the assignment is seen
        // as a state change. For example, {3, 7} with id 7 becomes {3}.
        TextButton(onClick = {
            expanded.value = if (q.id in expanded.value) expanded.value - q.id else expanded.value + q.id
        }) {
            Text(if (q.id in expanded.value) "收起" else "展开题目")
        }
    }
    if (q.id in expanded.value) {
        StemText(q.stemText, 15)
        // Options are numbered from one, so index 0 shows as "1.".
        q.optionList.forEachIndexed { i, opt ->
            Text(
                text = "${i + 1}. $opt",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
            )
        }
        HorizontalDivider(modifier = Modifier.padding(vertical = AppSpacing.sm))
    }
    if (editing.value == q.id) {
        OutlinedTextField(
            value = draft.value,
            onValueChange = { draft.value = it },
            placeholder = { Text("写点自己的理解、笔记…") },
            modifier = Modifier.fillMaxWidth(),
            minLines = 3,
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // Cancel only clears the editing id. The draft keeps its text until the next tap on a
            // note overwrites it.
            TextButton(onClick = { editing.value = null }) { Text("取消") }
            // After saving, the row shows item.note again, not the draft.
            TextButton(onClick = {
                viewModel.save(q.id, draft.value)
                editing.value = null
            }) { Text("保存") }
        }
    } else {
        Text(
            text = item.note,
            style = AppFont.body,
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // Seeding the draft first makes the editor open with this row's note instead
                    // of text left over from another row.
                    draft.value = item.note
                    editing.value = q.id
                },
        )
    }
}
