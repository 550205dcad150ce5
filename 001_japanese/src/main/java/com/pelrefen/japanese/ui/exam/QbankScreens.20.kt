/*
 * Renders the body of the notes screen inside a box padded by the caller's content padding, and
 * picks one of three views from the load state: a scrolling list of note cards, an empty
 * placeholder, or a generic state view. The expanded, editing and draft holders come from the
 * caller, and each is one holder shared by every card in the list. Retrying reloads through the
 * view model, and the placeholder's action goes back through nav.
 */
package com.pelrefen.japanese.ui.exam

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NoteAlt
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.PaddingValues
import com.pelrefen.japanese.data.exam.ExamLoadState
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

// Body of the qbank notes screen: the padded container that shows the notes list,
// the empty placeholder, or the load-state view, depending on the screen state.
@Composable
private fun QbankNotesContent(
    viewModel: QbankNotesViewModel,
    uiState: State<QbankNotesUi>,
    expanded: MutableState<String?>,
    editing: MutableState<String?>,
    draft: MutableState<String>,
    nav: QbankNav,
    contentPadding: PaddingValues,
) {
    // Reading through the delegate subscribes this composable to uiState, so any change to the
    // screen state recomposes it.
    val ui by uiState
    Box(
        Modifier
            .fillMaxSize()
            .padding(contentPadding),
        contentAlignment = Alignment.TopStart,
    ) {
        // Binding state lets the Empty branch read its message through a smart cast. Any state
        // other than Ready or Empty falls through to ExamStateView, whose retry calls
        // viewModel.load().
        when (val state = ui.state) {
            ExamLoadState.Ready -> Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = AppSpacing.base, vertical = AppSpacing.md),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
            ) {
                // The count comes from ui.items.size, so it always matches the number of cards
                // drawn below.
                Text("共 ${ui.items.size} 条。点笔记可以直接改，清空即删除。",
                    style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // A plain forEach in a scrolling Column composes every card at once, so a long
                // list composes all of its items.
                ui.items.forEach { item ->
                    ExamCard { QbankNoteCard(item.question, item, expanded, editing, draft, viewModel) }
                }
            }
            is ExamLoadState.Empty -> Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                // The placeholder's action only calls nav.back() and does not reload.
                ExamPlaceholder(Icons.Filled.NoteAlt, "还没有笔记", state.message, "去做题", onAction = { nav.back() })
            }
            else -> ExamStateView(state, onRetry = { viewModel.load() }, emptyTitle = "题库暂未开放")
        }
    }
}
