/*
 * Shows one multiple-choice conjugation drill question in a centred, width-limited column, reading
 * everything from ConjugationUiState and sending option taps to ConjugationViewModel.submitAnswer.
 * Setting state.userAnswer drives the rest: the options lock and show correctness, and the
 * drillVisibleContent area animates in at the bottom.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.pelrefen.japanese.ui.components.PracticeQuestionCard
import com.pelrefen.japanese.ui.components.StudyProgressBar
import com.pelrefen.japanese.ui.components.practiceContentWidth
import com.pelrefen.japanese.ui.theme.AppSpacing

// Lays out the drill question screen: progress bar, question card, answer
// options and the area revealed once an answer has been given.
@Composable
private fun DrillContent(
    padding: PaddingValues,
    state: ConjugationUiState,
    question: DrillQuestion,
    viewModel: ConjugationViewModel,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding),
        contentAlignment = Alignment.TopCenter,
    ) {
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .practiceContentWidth()
                .padding(horizontal = AppSpacing.base),
        ) {
            StudyProgressBar(progress = state.drillProgress)
            Spacer(Modifier.height(AppSpacing.lg))
            PracticeQuestionCard {
                drillQuestionCardContent(question, this)
            }
            Spacer(Modifier.height(AppSpacing.xl))

            Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                // Every option reads the same userAnswer, so one answer disables all of them, and
                // submitAnswer cannot be reached again from here for this question.
                question.options.forEach { option ->
                    val isAnswered = state.userAnswer != null
                    // isCorrect stays null before an answer, so no option is marked; afterwards
                    // only the option equal to correctAnswer gets true. isWrong is true only for
                    // the chosen option, and only when isAnswerCorrect is explicitly false.
                    OptionButton(
                        text = option,
                        isSelected = state.userAnswer == option,
                        isCorrect = if (isAnswered) option == question.correctAnswer else null,
                        isWrong = state.userAnswer == option && state.isAnswerCorrect == false,
                        enabled = !isAnswered,
                        onClick = { viewModel.submitAnswer(option) },
                    )
                }
            }

            // In the fillMaxHeight column this spacer takes all leftover height, which pushes the
            // revealed area to the bottom of the screen.
            Spacer(Modifier.weight(1f))

            // It fades in and slides in together over 200 ms; drillSlideOffset receives the
            // content's full height and returns the starting offset.
            AnimatedVisibility(
                visible = state.userAnswer != null,
                enter = fadeIn(animationSpec = tween(200)) +
                    slideInVertically(
                        animationSpec = tween(200),
                        initialOffsetY = { drillSlideOffset(it) },
                    ),
            ) {
                // Passing this hands the AnimatedVisibility scope on to drillVisibleContent.
                drillVisibleContent(
                    state = state,
                    viewModel = viewModel,
                    question = question,
                    scope = this,
                )
            }

            // This keeps a fixed gap below the revealed area, even when the weighted spacer above
            // has collapsed to nothing.
            Spacer(Modifier.height(AppSpacing.base))
        }
    }
}
