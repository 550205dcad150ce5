/*
 * Draws one step of a grammar drill from state owned by the caller: the question index, the picked
 * answer and the count of right answers arrive as MutableState objects, and this code both reads
 * and writes them. A pick goes from DrillCard through onPickAnswer together with the current
 * question and the picked and right-count states. Advancing clears the pick and then bumps the
 * index, so the caller must pass in the question at the new index. On the last question the button
 * calls onBack instead.
 */
package com.pelrefen.japanese.ui.grammar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.data.exam.GrammarLessonQuestion
import com.pelrefen.japanese.ui.exam.ExamPlaceholder
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

// Body of the grammar drill screen: the scrolling question area (header, answer
// card or loading/empty state) and the footer button that advances or finishes
// the drill.
@Composable
private fun GrammarClusterDrillContent(
    current: GrammarLessonQuestion?,
    indexState: MutableState<Int>,
    questions: List<GrammarLessonQuestion>,
    pickedState: MutableState<Int?>,
    rightCountState: MutableState<Int>,
    uiState: State<GrammarClusterUiState>,
    isLast: Boolean,
    onBack: () -> Unit,
    padding: PaddingValues,
) {
    Column(Modifier.fillMaxSize().padding(padding)) {
        // Keying the scroll state on the index gives each question a fresh ScrollState, so a new
        // question opens at the top rather than at the previous question's scroll offset.
        val scrollState = key(indexState.value) { rememberScrollState() }
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(scrollState)
                .padding(horizontal = AppSpacing.base, vertical = AppSpacing.md),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
        ) {
            // A null question means either the data is still loading or nothing can be asked yet;
            // the loaded flag on uiState decides which of the two states is shown.
            if (current == null) {
                if (uiState.value.loaded) {
                    Box(Modifier.fillMaxWidth().padding(top = 80.dp)) {
                        ExamPlaceholder(
                            icon = Icons.Filled.MenuBook,
                            title = "现在还没有可练的题",
                            subtitle = "先学这一组里的两个语法点，只在学过的之间出题。",
                        )
                    }
                } else {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .padding(top = 80.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator()
                    }
                }
            } else {
                Row {
                    Text(
                        "这句该用哪个？",
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                    )
                    // The index is zero-based, so the counter adds one: index 0 of 5 questions
                    // shows "1 / 5".
                    Text(
                        "${indexState.value + 1} / ${questions.size}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                    )
                }
                // Remembered per question, so DrillCard gets the same handler across
                // recompositions until the question changes; a new question builds a handler bound
                // to that question.
                val pickedHandler = remember(current) {
                    { pickedIndex: Int? ->
                        onPickAnswer(current, pickedState, rightCountState, pickedIndex)
                    }
                }
                DrillCard(
                    question = current,
                    picked = pickedState.value,
                    onPick = pickedHandler,
                )
            }
            Spacer(Modifier.height(AppSpacing.xl))
        }
        // The divider and footer appear only while a question is on screen, so the loading and
        // empty states have no button.
        if (current != null) {
            HorizontalDivider()
            Box(
                Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(AppSpacing.base),
            ) {
                // The button stays disabled until an answer has been picked, which keeps the user
                // from skipping a question.
                val canGo = pickedState.value != null
                // The handler is rebuilt only when isLast or onBack changes. The index and pick
                // are read and written through the MutableState objects at click time, so their
                // current values always apply.
                val onNext = remember(isLast, onBack) {
                    { if (isLast) onBack() else {
                        // The pick is cleared before the index moves, so the next question opens
                        // with no answer shown and the button disabled again.
                        pickedState.value = null
                        indexState.value += 1
                    } }
                }
                Box(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(AppRadius.md))
                        .background(if (canGo) AppColors.primary else AppColors.textSecondary)
                        .clickable(enabled = canGo, onClick = onNext)
                        .padding(vertical = AppSpacing.md),
                    contentAlignment = Alignment.Center,
                ) {
                    // A missing pick takes priority over the last-question check. On the last
                    // question after a pick, with 3 right out of 5, the label shows the score as 3
                    // / 5.
                    val label =
                        if (pickedState.value == null) {
                            "先选一个"
                        } else if (isLast) {
                            "做完了（对 ${rightCountState.value} / ${questions.size}）"
                        } else {
                            "下一题"
                        }
                    Text(label, color = Color.White, fontSize = 16.sp)
                }
            }
        }
    }
}
