/*
 * Two Compose screens for the question bank. The notes screen collects QbankNotesViewModel's ui
 * state and keeps three pieces of local remembered state: which groups are open, which note is
 * being edited, and the draft text. It hands these to every group item and sends saves and deletes
 * back to the view model. The result screen derives blank, wrong and total counts from a
 * QbankFinishResult, then shows a score, an accuracy rate, stat chips and two buttons.
 */
package com.pelrefen.japanese.ui.exam

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelrefen.japanese.data.exam.QbankFinishResult

/** 我的笔记：按分组展开，可编辑笔记，并显示生词本 */
@Composable
fun QbankNotesScreen(
    nav: QbankNav,
    viewModel: QbankNotesViewModel = viewModel {
        // Builds the view model from the Application in the creation extras; viewModel() creates
        // it once per owner and returns the same instance on recomposition.
        QbankNotesViewModel(this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]!!)
    },
) {
    val uiState by viewModel.ui.collectAsState()
    // Holds the keys of open groups. Each toggle assigns a whole new set, so the state sees a
    // change and recomposes.
    val expanded = remember { mutableStateOf(setOf<String>()) }
    // Id of the one note under edit, or null when none is; setting a new id ends any other edit.
    val editing = remember { mutableStateOf<String?>(null) }
    // One draft is shared by all items; onEdit overwrites it with the chosen note's current text
    // before editing starts.
    val draft = remember { mutableStateOf("") }
    // The Unit key runs load once, when the screen enters composition, and not again on
    // recomposition.
    LaunchedEffect(Unit) { viewModel.load() }
    ExamToast(message = uiState.toast, onConsumed = viewModel::consumeToast)
    ExamScaffold(title = "我的笔记", onBack = nav.back) { padding ->
        when {
            // Loading is checked first, so an empty list is never shown while data is still
            // arriving.
            uiState.loading -> ExamLoading()
            // The empty state needs both groups and vocab to be empty; vocab alone still shows the
            // list.
            uiState.groups.isEmpty() && uiState.vocab.isEmpty() -> ExamEmpty(
                emoji = "📒",
                title = "还没有笔记",
                subtitle = "做题时标记个「有笔记」吧",
            )
            else -> LazyColumn(
                modifier = Modifier.padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Lazy item keys must be unique, so two groups with the same type and value would
                // collide.
                items(uiState.groups, key = { "${it.groupType}-${it.groupValue}" }) { group ->
                    NoteGroupItem(
                        group = group,
                        expanded = group.key in expanded.value,
                        editingId = editing.value,
                        draft = draft,
                        onToggle = {
                            expanded.value = expanded.value.toggled(group.key)
                        },
                        onEdit = { id, text ->
                            editing.value = id
                            draft.value = text
                        },
                        onSave = { id ->
                            val text = draft.value
                            editing.value = null
                            viewModel.saveNote(id, text)
                        },
                        onDeleteNote = { id, texHash -> viewModel.deleteNote(id, texHash) },
                        onDeleteQuestion = { uid -> viewModel.deleteQuestionNotes(uid) },
                    )
                }
                // The vocab bank is always the last row, after every group.
                if (uiState.vocab.isNotEmpty()) {
                    item {
                        VocabBankItem(
                            vocab = uiState.vocab,
                            onClear = viewModel::clearVocab,
                        )
                    }
                }
            }
        }
    }
}

/** 模拟考 / 练习结果页 */
@Composable
fun QbankResultScreen(
    result: QbankFinishResult,
    total: Int,
    onReview: (Int) -> Unit,
    onDone: () -> Unit,
    jlptLevel: Int? = null,
) {
    // 空着 = 总题数 - 已答；total 不大于 0 时按已答数计
    val blank = maxOf(0, (if (total > 0) total else result.answeredCount) - result.answeredCount)
    ExamScaffold(title = if (result.isMock) "模拟考结果" else "练习结果", onBack = onDone) { padding ->
        val scoreTotal = result.answeredCount + blank
        // Blanks count as wrong. With 30 correct out of 50 (10 blank), wrong is 20.
        val wrong = maxOf(0, scoreTotal - result.correctCount)
        Column(
            modifier = Modifier
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            ScoreBadge(level = jlptLevel, correctCount = result.correctCount, totalCount = scoreTotal)
            ExamCard(modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp)) {
                Column(
                    modifier = Modifier.padding(20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = "得分 ${result.correctCount} / $scoreTotal",
                        style = MaterialTheme.typography.headlineMedium,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.primary,
                    )
                    Spacer(Modifier.height(8.dp))
                    // Uses the same scoreTotal denominator as the score text above, so the two
                    // stay consistent.
                    AccuracyLine(rate = correctRate(result.correctCount, total = scoreTotal))
                    Spacer(Modifier.height(12.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                    ) {
                        // This equals result.answeredCount.
                        StatChip("已答", (scoreTotal - blank).toString())
                        // The highlight flag is true only when the count is above zero.
                        StatChip("错题", wrong.toString(), wrong > 0)
                        StatChip("空着", blank.toString(), blank > 0)
                    }
                }
            }
            // Review always opens at question index 0.
            QbankButton(text = "查看解析", onClick = { onReview(0) })
            QbankButton(text = "返回", onClick = onDone)
        }
    }
}
