/*
 * Composables for a question-bank paper review: a label for an expand-or-collapse-all button and a
 * score summary for the review card. The label reads a shared review UI state, and the summary
 * renders only fields of a QbankPaperReview.
 */
package com.pelrefen.japanese.ui.exam

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.data.exam.QbankPaperReview
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppSpacing

// Label of the expand/collapse-all button; reads the current review UI state.
@Composable
private fun RowScope.QbankPaperReviewToggleLabel(
    uiState: State<QbankPaperReviewUi>,
) {
    // The state is read here through delegation, so a change in anyCollapsed recomposes this
    // label; while any item is collapsed the button offers to expand.
    val ui by uiState
    Text(
        if (ui.anyCollapsed) "展开" else "收起",
        color = AppColors.primary,
        fontSize = 13.sp,
    )
}

// Score summary shown inside the review card: big score, accuracy and right/wrong/blank chips.
@Composable
private fun ColumnScope.QbankPaperReviewSummaryCard(
    review: QbankPaperReview,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
    ) {
        // Missing counts render as 0, so a review with right null and total 20 shows "0 / 20".
        Text(
            "${review.right ?: 0} / ${review.total ?: 0}",
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 36.sp,
            fontWeight = FontWeight.Bold,
        )
        // accuracyPct is shown exactly as the review supplies it; nothing is computed here.
        Text(
            "答对 · 正确率 ${review.accuracyPct}%",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // Chips use the good, again and neutral colour pairs for right, wrong and blank, each
            // defaulting to 0 when null.
            StateChip("对 ${review.right ?: 0}", AppColors.rateGood, AppColors.rateGoodBg)
            StateChip("错 ${review.wrong ?: 0}", AppColors.rateAgain, AppColors.rateAgainBg)
            StateChip("空着 ${review.blank ?: 0}", AppColors.textSecondary, AppColors.bgInset)
        }
    }
}
