/*
 * Private composables that draw pieces of the conjugation drill screen from a ConjugationUiState:
 * a question counter, a stop button, a color-coded accuracy percentage and a feedback row for the
 * answered question. Each reads state fields directly and keeps no state of its own; only the stop
 * button reaches back to ConjugationViewModel.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

@Composable
private fun DrillProgressText(state: ConjugationUiState) {
    // The index is zero-based, so it is shown plus one: index 0 of 10 questions reads "1 / 10".
    Text(
        text = "${state.currentDrillIndex + 1} / ${state.drillQuestions.size}",
        style = AppFont.heading
    )
}

@Composable
private fun DrillStopButton(viewModel: ConjugationViewModel) {
    // Stopping is left entirely to the view model; nothing here changes state.
    IconButton(onClick = { viewModel.stopDrill() }) {
        Icon(Icons.Default.Close, contentDescription = null)
    }
}

@Composable
private fun RowScope.DrillAccuracyText(state: ConjugationUiState) {
    // drillAccuracy is read as a fraction and truncated, not rounded: 0.687 becomes 68.7 and shows
    // "68%".
    val accuracyText = "${(state.drillAccuracy * 100).toInt()}%"
    // The threshold uses the raw fraction, so exactly 0.7 shows green while 0.699 shows "69%" in
    // red.
    val color =
        if (state.drillAccuracy >= 0.7) AppColors.success else AppColors.error
    Text(
        text = accuracyText,
        modifier = Modifier.padding(end = AppSpacing.base),
        color = color,
        style = AppFont.caption
    )
}

// Initial offset for the feedback card: half of its full size.
private val feedbackSlideOffset: (Int) -> Int = { it / 2 }

@Composable
private fun ColumnScope.DrillFeedbackRow(
    state: ConjugationUiState,
    question: DrillQuestion
) {
    // isAnswerCorrect is nullable; comparing with true makes null take the wrong-answer icon, tint
    // and text.
    val icon =
        if (state.isAnswerCorrect == true) Icons.Default.CheckCircle else Icons.Default.Cancel
    val tint =
        if (state.isAnswerCorrect == true) AppColors.success else AppColors.error

    Row(
        modifier = Modifier.fillMaxWidth().padding(AppSpacing.md),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            icon, null,
            modifier = Modifier.size(20.dp),
            tint = tint
        )
        Spacer(Modifier.width(AppSpacing.sm))
        Column {
            // A wrong or null result shows the expected answer instead of the short "correct"
            // label.
            Text(
                text = if (state.isAnswerCorrect == true) "正确" else "正确答案: ${question.correctAnswer}",
                color = MaterialTheme.colorScheme.onSurface,
                style = AppFont.body.copy(fontWeight = FontWeight.SemiBold)
            )
            // The rule explanation is shown whether or not the answer was right.
            Text(
                question.ruleExplanation,
                color = AppColors.textSecondary,
                style = AppFont.caption
            )
        }
    }
}
