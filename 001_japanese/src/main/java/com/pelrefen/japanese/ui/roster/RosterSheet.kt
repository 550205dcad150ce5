/*
 * The roster sheets: a dialog listing the words of a WordRosterSpec, each with its mastery pill,
 * or the grammar points of a GrammarRosterSpec. The rows load through the roster loaders into a
 * RosterState; tapping a row hands its id to the caller, and a word roster with a study label
 * offers a button that hands all its ids on.
 */
package com.pelrefen.japanese.ui.roster

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.pelrefen.japanese.data.db.entity.GrammarPointEntity
import com.pelrefen.japanese.data.db.entity.displayWord
import com.pelrefen.japanese.data.db.entity.readingIfDistinct
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing
import kotlinx.coroutines.CancellationException

/** Loads [ids] with [load] into a RosterState: Loading first, then Ready or Failed. */
@Composable
private fun <T> rosterState(ids: List<Long>, load: suspend (List<Long>) -> List<T>): RosterState<T> {
    // produceState starts at Loading and restarts its producer whenever ids changes, cancelling
    // the previous load. The state object is created once, so after a change the old value stays
    // until the new load finishes.
    val state by produceState<RosterState<T>>(RosterState.Loading, ids) {
        value = try {
            RosterState.Ready(load(ids))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other exception becomes Failed, and its cause is not kept.
            RosterState.Failed
        }
    }
    return state
}

/**
 * Word list dialog. Rows come from loader for spec.ids, and tapping a row passes its word id to
 * onOpenWord.
 */
@Composable
fun WordRosterSheet(
    spec: WordRosterSpec,
    onDismiss: () -> Unit,
    onOpenWord: (Long) -> Unit,
    onStudy: ((List<Long>) -> Unit)? = null,
    loader: WordRosterLoader = WordRosterLoader.default(),
) {
    val state = rosterState(spec.ids) { loader.load(it) }
    RosterFrame(spec.title, spec.note, state, onDismiss, footer = {
        val label = spec.studyLabel
        if (label != null && onStudy != null && state is RosterState.Ready && state.rows.isNotEmpty()) {
            // The study button needs a label, a handler and a non-empty Ready state. It passes the
            // ids of the loaded rows in row order, not spec.ids.
            Button(onClick = { onStudy(state.rows.map { it.word.id }) }, modifier = Modifier.fillMaxWidth()) { Text(label) }
        }
    }) { row ->
        Row(
            Modifier.fillMaxWidth().clickable { onOpenWord(row.word.id) }.padding(vertical = AppSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
        ) {
            Column(Modifier.weight(1f)) {
                Text(row.word.displayWord, style = AppFont.jpPhrase, color = MaterialTheme.colorScheme.onSurface)
                // The subtitle keeps the reading only when readingIfDistinct gives one and the
                // meaning only when it is non-blank. With both it reads "reading · meaning", and
                // with neither the line is omitted.
                val sub = listOfNotNull(row.word.readingIfDistinct, row.word.primaryMeaning.takeIf { it.isNotBlank() })
                if (sub.isNotEmpty()) {
                    Text(sub.joinToString(" · "), style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
                }
            }
            // The mastery pill sits at the right end because the text column takes weight(1f).
            MasteryPill(row.badge)
        }
    }
}

/**
 * Grammar list dialog. Like the word sheet it has no footer, and tapping a point passes its id to
 * onOpenGrammar.
 */
@Composable
fun GrammarRosterSheet(
    spec: GrammarRosterSpec,
    onDismiss: () -> Unit,
    onOpenGrammar: (Long) -> Unit,
    loader: GrammarRosterLoader = GrammarRosterLoader.default(),
) {
    val state = rosterState(spec.ids) { loader.load(it) }
    RosterFrame(spec.title, spec.note, state, onDismiss) { point: GrammarPointEntity ->
        Column(Modifier.fillMaxWidth().clickable { onOpenGrammar(point.id) }.padding(vertical = AppSpacing.sm)) {
            // The level is prefixed with N, so jlptLevel 3 reads "N3".
            Text("${point.nameJa} · N${point.jlptLevel}", style = AppFont.jpBody, color = MaterialTheme.colorScheme.onSurface)
            Text(point.nameCn, style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
        }
    }
}

/**
 * Shared dialog frame for both rosters. It stacks the title, an optional note, the loading,
 * failure, empty or row content, then the caller's footer and a close button.
 */
@Composable
private fun <T> RosterFrame(
    title: String,
    note: String?,
    state: RosterState<T>,
    onDismiss: () -> Unit,
    footer: @Composable () -> Unit = {},
    row: @Composable (T) -> Unit,
) {
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(16.dp)) {
            Column(Modifier.padding(AppSpacing.base), verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                Text(title, style = AppFont.heading, color = MaterialTheme.colorScheme.onSurface)
                // A null or blank note is skipped, so no empty caption line appears.
                note?.takeIf { it.isNotBlank() }?.let {
                    Text(it, style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                when (state) {
                    RosterState.Loading -> Box(Modifier.fillMaxWidth().padding(AppSpacing.lg), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                    RosterState.Failed -> Text("加载失败", style = AppFont.body, color = MaterialTheme.colorScheme.error)
                    is RosterState.Ready -> if (state.rows.isEmpty()) {
                        Text("没有内容", style = AppFont.body, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    } else {
                        // The list is capped at 420dp, so a long roster scrolls inside the dialog
                        // while the footer and close button stay visible below it.
                        LazyColumn(Modifier.heightIn(max = 420.dp)) {
                            // A divider precedes every row except the first.
                            items(state.rows.size) { i ->
                                if (i > 0) HorizontalDivider()
                                row(state.rows[i])
                            }
                        }
                    }
                }
                // The footer always follows the content and precedes the close button, and it
                // defaults to nothing.
                footer()
                TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) { Text("关闭") }
            }
        }
    }
}
