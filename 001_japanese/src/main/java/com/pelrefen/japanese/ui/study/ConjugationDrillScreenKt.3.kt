/*
 * Renders the drill's question-count picker: a heading, then four equal-width badges for 5, 10, 15
 * and 20 questions. The highlighted badge is derived from state.questionCount on each
 * recomposition, and a tap calls viewModel.setQuestionCount, so a new selection appears only after
 * the view model publishes updated state.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

// Drill configuration content: the question-count heading and a row of
// selectable count badges.
@Composable
private fun DrillConfigTab(
    state: ConjugationUiState,
    viewModel: ConjugationViewModel,
) {
    // Question count selection
    Column(modifier = Modifier.padding(AppSpacing.base)) {
        Text(
            text = "题目数量",
            style = AppFont.heading,
            color = MaterialTheme.colorScheme.onSurface,
        )
        Spacer(Modifier.height(AppSpacing.sm))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // If questionCount holds a value not in this list, no badge is highlighted; for
            // example, 12 leaves all four on surfaceVariant.
            listOf(5, 10, 15, 20).forEach { count ->
                val selected = state.questionCount == count
                // Keying remember on viewModel and count keeps the same lambda instance across
                // recompositions, so clickable receives an equal onClick; a different view model
                // or count rebuilds it.
                val onClick = remember(viewModel, count) { { viewModel.setQuestionCount(count) } }
                // weight(1f) splits the row width equally among the four badges after the sm gaps.
                // clip comes before background so the fill follows the rounded corners, and
                // clickable comes before padding so the whole padded badge responds to taps.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(AppRadius.xs))
                        .background(if (selected) AppColors.primary else MaterialTheme.colorScheme.surfaceVariant)
                        .clickable(onClick = onClick)
                        .padding(vertical = AppSpacing.sm),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            text = count.toString(),
                            style = AppFont.heading,
                            color = if (selected) Color.White else MaterialTheme.colorScheme.onSurface,
                        )
                        // On a selected badge, this unit label is dimmed to 80% white so the
                        // number stands out.
                        Text(
                            text = "题",
                            style = AppFont.badge,
                            color = if (selected) Color.White.copy(alpha = 0.8f) else AppColors.textPlaceholder,
                        )
                    }
                }
            }
        }
    }
}
