/*
 * Renders the conjugation drill's question and result screens, plus the option cards and stat
 * figures they are built from. Both screens wrap a Scaffold and hand the top bar and body to other
 * composables, passing along the UI state and view model. OptionButton works out its border and
 * fill from the answer-feedback flags, and those flags win over plain selection.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius

@Composable
private fun DrillQuestionView(state: ConjugationUiState, viewModel: ConjugationViewModel) {
    // Nothing to show until a question is available
    val question = state.currentQuestion ?: return

    Scaffold(
        topBar = { DrillQuestionTopBar(state, viewModel) }
    ) { padding ->
        DrillQuestionContent(state, question, viewModel, padding)
    }
}

@Composable
private fun OptionButton(
    text: String,
    isSelected: Boolean,
    isCorrect: Boolean?,
    isWrong: Boolean,
    enabled: Boolean,
    onClick: () -> Unit
) {
    // The branches are checked in order, so a correct answer wins over wrong, and wrong wins over
    // selected. If isCorrect is true and isWrong is also true, the border is success. A null
    // isCorrect falls through, just as false does.
    val borderColor = when {
        isCorrect == true -> AppColors.success
        isWrong -> AppColors.error
        isSelected -> AppColors.primary
        else -> MaterialTheme.colorScheme.outline.copy(alpha = 0.3f)
    }
    // Selection alone leaves the fill as surface, so only correct or wrong feedback tints the
    // background.
    val bgColor = when {
        isCorrect == true -> AppColors.rateGoodBg
        isWrong -> AppColors.rateAgainBg
        else -> MaterialTheme.colorScheme.surface
    }
    // Only a fully neutral option gets the thin 1dp border. Selected, correct or wrong options all
    // get 2dp.
    val borderWidth = if (!isSelected && isCorrect != true && !isWrong) 1.dp else 2.dp

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick),
        shape = RoundedCornerShape(AppRadius.sm),
        colors = CardDefaults.cardColors(containerColor = bgColor),
        border = BorderStroke(borderWidth, borderColor)
    ) {
        OptionButtonContent(text, isCorrect, isWrong)
    }
}

@Composable
private fun DrillResultView(state: ConjugationUiState, viewModel: ConjugationViewModel) {
    Scaffold(
        topBar = { DrillResultTopBar() }
    ) { padding ->
        DrillResultContent(state, viewModel, padding)
    }
}

@Composable
private fun StatItem(label: String, value: String, color: Color) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The value is shown above its label at 20sp bold in the caller's color, while the label
        // always uses the placeholder color.
        Text(value, style = AppFont.heading.copy(fontSize = 20.sp, fontWeight = FontWeight.Bold), color = color)
        Text(label, style = AppFont.badge, color = AppColors.textPlaceholder)
    }
}
