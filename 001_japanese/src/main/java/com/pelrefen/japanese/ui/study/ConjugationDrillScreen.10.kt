/*
 * Builds two parts of a conjugation drill screen in Compose. One is the view shown after an
 * answer: a feedback card, then a button that moves on. The other is a top app bar. Both only read
 * ConjugationUiState. The view model is reached only through the button click and the bar's
 * navigation icon helper.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.pelrefen.japanese.ui.components.PracticePrimaryButton
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

/**
 * The question and animatedVisibilityScope parameters are accepted here, but only question is
 * passed on, to the card content.
 */
@Composable
private fun drillQuestionViewLambda2003(
    state: ConjugationUiState,
    viewModel: ConjugationViewModel,
    question: DrillQuestion,
    animatedVisibilityScope: AnimatedVisibilityScope,
) {

    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Feedback card is tinted by whether the last answer was correct
        val isCorrect = state.isAnswerCorrect == true
        // Because the check is == true, a null isAnswerCorrect is treated like a wrong answer and
        // gets the rateAgainBg tint.
        val bgColor = if (isCorrect) AppColors.rateGoodBg else AppColors.rateAgainBg
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(AppRadius.sm),
            colors = CardDefaults.cardColors(containerColor = bgColor),
        ) {
            // The card content runs in the card's ColumnScope, so this passes that scope on to the
            // helper.
            drillQuestionViewLambda200300(state, question, this)
        }

        Spacer(Modifier.height(AppSpacing.md))

        // With 5 questions, index 3 shows the next-question label and index 4 shows the results
        // label. With no questions, size - 1 is -1, so the results label shows. The remember keeps
        // one click lambda until viewModel changes.
        PracticePrimaryButton(
            label = if (state.currentDrillIndex < state.drillQuestions.size - 1) "下一题" else "查看结果",
            onClick = remember(viewModel) { { viewModel.advanceToNext() } },
        )
    }
}

/**
 * The opt-in is needed because TopAppBar is experimental Material 3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun drillQuestionViewLambda1(state: ConjugationUiState, viewModel: ConjugationViewModel): Unit {
    TopAppBar(
        title = { drillQuestionViewLambda10(state) },
        navigationIcon = {
            drillQuestionViewLambda11(viewModel)
        },
        actions = {
            drillQuestionViewLambda12(state, this)
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.background,
        ),
    )
}
