/*
 * JLPT vocabulary mock exam: pick a level and a question count, answer meaning questions one by
 * one with the answer shown after each pick, then read the score, the time and the words missed.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.pelrefen.japanese.ui.components.GradientButton
import com.pelrefen.japanese.ui.components.PracticeOptionRow
import com.pelrefen.japanese.ui.components.PracticePrimaryButton
import com.pelrefen.japanese.ui.components.PracticeQuestionCard
import com.pelrefen.japanese.ui.components.StudyProgressBar
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

/**
 * Switches on state.phase among loading, configuration, answering and result layouts, and
 * JlptMockExamViewModel moves between them. Configuration chips send selectLevel and
 * selectQuestionCount, and startExam begins the run. While answering, selectOption reveals the
 * answer and advanceToNext moves on; the button label shows whether the next step is another
 * question or the score. resetExam returns from the result. All counts, progress, accuracy and
 * timing strings come precomputed in the state.
 */
@Composable
fun JlptMockExamScreen(
    navController: NavController,
    viewModel: JlptMockExamViewModel = viewModel { JlptMockExamViewModel() },
) {
    val state by viewModel.uiState.collectAsState()
    Scaffold(topBar = { StudyTopBar("JLPT 模拟考", onBack = { navController.popBackStack() }) }) { padding ->
        when (state.phase) {
            MockExamPhase.LOADING -> StudyLoading(padding)
            // Chip selection is read back from state, so a chip only appears selected after the
            // view model updates.
            MockExamPhase.CONFIG -> Column(
                Modifier.fillMaxSize().padding(padding).padding(AppSpacing.base),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
            ) {
                Text("级别", style = AppFont.heading)
                Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                    listOf("N5", "N4", "N3", "N2", "N1").forEach { level ->
                        FilterChip(
                            selected = state.selectedLevel == level,
                            onClick = { viewModel.selectLevel(level) },
                            label = { Text(level) },
                        )
                    }
                }
                Text("题目数量", style = AppFont.heading)
                Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                    // Only these four counts are offered; the selected chip is the one equal to
                    // state.questionCount.
                    listOf(10, 20, 30, 50).forEach { count ->
                        FilterChip(
                            selected = state.questionCount == count,
                            onClick = { viewModel.selectQuestionCount(count) },
                            label = { Text("$count 题") },
                        )
                    }
                }
                // Shown in red above the start button whenever the view model sets a message.
                state.errorMessage?.let { Text(it, color = AppColors.rateAgain, style = AppFont.body) }
                Spacer(Modifier.height(AppSpacing.md))
                GradientButton("开始考试", onClick = viewModel::startExam)
            }
            MockExamPhase.ANSWERING -> {
                // If no current question exists, the content area stays empty instead of failing.
                val question = state.currentQuestion ?: return@Scaffold
                Column(
                    Modifier.fillMaxSize().padding(padding).padding(horizontal = AppSpacing.base)
                        .verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
                ) {
                    StudyProgressBar(progress = state.progress)
                    // currentIndex is zero-based, so the first of 20 questions reads 1 / 20.
                    Text("${state.currentIndex + 1} / ${state.questions.size}", style = AppFont.caption)
                    PracticeQuestionCard(decorated = false) {
                        Text(question.displayWord, style = AppFont.jpTitle)
                        // The kana reading appears only after an answer is revealed; before that,
                        // only the display word shows.
                        if (state.showAnswer) question.kana?.let { Text(it, style = AppFont.jpKana) }
                    }
                    question.options.forEachIndexed { i, option ->
                        PracticeOptionRow(
                            revealed = state.showAnswer,
                            isCorrect = i == question.correctIndex,
                            isSelected = state.selectedOptionIndex == i,
                            onClick = { if (!state.showAnswer) viewModel.selectOption(i) },
                            letter = ('A' + i).toString(),
                        ) { color -> Text(option, color = color, style = AppFont.body) }
                    }
                    if (state.showAnswer) {
                        // Null or blank text is skipped, so no empty caption line is drawn.
                        question.chineseTrap?.takeIf { it.isNotBlank() }?.let {
                            Text(it, style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        // With 20 questions, lastIndex is 19, so the button reads 查看成绩 only on the
                        // twentieth question; advanceToNext is called in both cases.
                        PracticePrimaryButton(
                            if (state.currentIndex < state.questions.lastIndex) "下一题" else "查看成绩",
                            onClick = viewModel::advanceToNext,
                        )
                    }
                    Spacer(Modifier.height(AppSpacing.xl))
                }
            }
            MockExamPhase.RESULT -> StudyResult(
                title = "成绩 ${(state.accuracy * 100).toInt()}%",
                figures = listOf(
                    "答对" to "${state.correctCount}",
                    "答错" to "${state.incorrectCount}",
                    "用时" to state.formattedDuration,
                    "平均每题" to state.averageQuestionTime,
                ),
                primaryText = "再考一次",
                onPrimary = viewModel::resetExam,
                secondaryText = "返回",
                onSecondary = { navController.popBackStack() },
                padding = padding,
            ) {
                // The heading is drawn only when at least one question was missed, and each line
                // pairs the word with its correct meaning.
                if (state.wrongQuestions.isNotEmpty()) {
                    Spacer(Modifier.height(AppSpacing.md))
                    Text("错题", style = AppFont.heading)
                    state.wrongQuestions.forEach { q ->
                        Text("${q.displayWord}　${q.correctMeaning}", style = AppFont.body)
                    }
                }
            }
        }
    }
}
