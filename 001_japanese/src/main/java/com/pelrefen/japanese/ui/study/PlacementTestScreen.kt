/*
 * Runs a placement quiz screen. It collects the view model's UI state and shows one of four views:
 * a spinner while loading, a result summary when finished, a message when there is no current
 * question, or otherwise the active question with its options. Taps go back to the view model
 * through select and next, and the screen itself only reads state such as revealed, selected,
 * index and progress. Both the back arrow and the result screen's done button pop the navigation
 * back stack.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.pelrefen.japanese.data.db.entity.readingIfDistinct
import com.pelrefen.japanese.domain.model.JLPTLevel
import com.pelrefen.japanese.ui.components.GradientButton
import com.pelrefen.japanese.ui.components.PracticeOptionRow
import com.pelrefen.japanese.ui.components.PracticePrimaryButton
import com.pelrefen.japanese.ui.components.PracticeQuestionCard
import com.pelrefen.japanese.ui.components.StudyProgressBar
import com.pelrefen.japanese.ui.components.practiceContentWidth
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

/**
 * The opt-in is needed for the experimental Material 3 TopAppBar used in the top bar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlacementTestScreen(
    navController: NavController,
    viewModel: PlacementTestViewModel = viewModel { PlacementTestViewModel() },
) {
    // Collecting the flow as state makes each new PlacementUiState recompose the screen, so the
    // view always matches what select and next produced.
    val state by viewModel.uiState.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        "测一测（摸底）",
                        color = MaterialTheme.colorScheme.onSurface,
                        style = AppFont.heading,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack, "返回",
                            tint = MaterialTheme.colorScheme.onSurface,
                        )
                    }
                },
            )
        },
    ) { padding ->
        when {
            // The branches are checked in order, so loading wins over everything and a finished
            // test shows results even when current is null.
            state.isLoading -> Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) {
                CircularProgressIndicator(color = AppColors.primary)
            }
            state.finished -> PlacementResult(state, { navController.popBackStack() }, Modifier.padding(padding))
            // This branch is reached only when the test is neither loading nor finished but has no
            // question, and it shows a not-enough-words message instead of a quiz.
            state.current == null -> Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) {
                Text("词库不够出题", color = MaterialTheme.colorScheme.onSurfaceVariant, style = AppFont.heading)
            }
            else -> {
                // The preceding branch has already handled a null current, which is what lets this
                // line assert non-null.
                val q = state.current!!
                Box(Modifier.fillMaxSize().padding(padding), Alignment.TopCenter) {
                    Column(
                        modifier = Modifier
                            .fillMaxHeight()
                            .practiceContentWidth()
                            .padding(horizontal = AppSpacing.base)
                            .verticalScroll(rememberScrollState()),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        StudyProgressBar(progress = state.progress)
                        Spacer(Modifier.height(AppSpacing.lg))
                        PracticeQuestionCard {
                            // The counter is one-based, so index 0 of 10 questions reads as
                            // question 1 of 10.
                            Text(
                                "第 ${state.index + 1} / ${state.questions.size} 题 · 选出正确的中文含义",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = AppFont.caption,
                            )
                            Spacer(Modifier.height(AppSpacing.md))
                            // The headword falls back to kana when the word has no kanji.
                            Text(
                                q.word.kanji ?: q.word.kana,
                                style = AppFont.jpTitle,
                                color = MaterialTheme.colorScheme.onSurface,
                                textAlign = TextAlign.Center,
                            )
                            // The kana line appears only when readingIfDistinct is non-null, and
                            // it prints q.word.kana rather than that value.
                            if (q.word.readingIfDistinct != null) {
                                Spacer(Modifier.height(AppSpacing.sm))
                                Text(
                                    q.word.kana,
                                    style = AppFont.jpKana,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                        Spacer(Modifier.height(AppSpacing.xl))
                        // Only four letters exist, so getOrNull gives a fifth or later option a
                        // null letter instead of throwing.
                        val letters = listOf("A", "B", "C", "D")
                        // An option counts as correct by plain string equality with
                        // primaryMeaning, and it counts as selected by equality with
                        // state.selected. If two options had identical text, both would be marked.
                        q.options.forEachIndexed { i, opt ->
                            PracticeOptionRow(
                                revealed = state.revealed,
                                isCorrect = opt == q.word.primaryMeaning,
                                isSelected = opt == state.selected,
                                onClick = { viewModel.select(opt) },
                                letter = letters.getOrNull(i),
                            ) { color ->
                                Text(
                                    opt,
                                    style = AppFont.body.copy(fontWeight = FontWeight.Medium),
                                    color = color,
                                )
                            }
                            Spacer(Modifier.height(AppSpacing.sm))
                        }
                        // The continue button appears only after an answer is revealed, so next is
                        // never offered before select.
                        if (state.revealed) {
                            Spacer(Modifier.height(AppSpacing.base))
                            // The label switches to the results text on the last question: with 10
                            // questions, index 9 gives 9 + 1 >= 10.
                            PracticePrimaryButton(
                                text = if (state.index + 1 >= state.questions.size) "看结果" else "下一题",
                                onClick = { viewModel.next() },
                            )
                        }
                        Spacer(Modifier.height(AppSpacing.xl))
                    }
                }
            }
        }
    }
}

/**
 * Shows the estimated JLPT level with its code, subtitle and colour, a hint whose text depends on
 * markedCount, and a done button that calls onDone.
 */
@Composable
private fun PlacementResult(state: PlacementUiState, onDone: () -> Unit, modifier: Modifier = Modifier) {
    // A null estimatedLevel falls back to N5, so the result view always has a level to show.
    val level = state.estimatedLevel ?: JLPTLevel.N5
    Column(
        modifier = modifier.fillMaxSize().padding(AppSpacing.xl),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("预计水平", color = MaterialTheme.colorScheme.onSurfaceVariant, style = AppFont.caption)
        Spacer(Modifier.height(AppSpacing.sm))
        // The level code is drawn at 48sp in the level's own colour, so it stands out as the main
        // figure.
        Text(level.code, style = AppFont.title.copy(fontSize = 48.sp), color = level.color)
        Spacer(Modifier.height(AppSpacing.sm))
        Text(level.subtitle, style = AppFont.body, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(AppSpacing.xl))
        // When markedCount is above zero, the hint says that many words at least one level below
        // the estimate were marked as probably known and will appear as quick cards. When
        // markedCount is zero, a reassurance about not relearning known words is shown instead.
        val hint = if (state.markedCount > 0)
            "比 ${level.code} 低一级以上的 ${state.markedCount} 个词已标为「疑似已掌握」。\n它们会以快卡形式出现：认识就一秒跳过，不认识再正常学。"
        else
            "你现在的等级词汇会正常学习；不会让你重学已经会的词。"
        Text(hint, style = AppFont.body, color = MaterialTheme.colorScheme.onSurface, textAlign = TextAlign.Center)
        Spacer(Modifier.height(AppSpacing.xxl))
        GradientButton(
            text = "完成",
            onClick = onDone,
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(vertical = 15.dp),
        )
    }
}
