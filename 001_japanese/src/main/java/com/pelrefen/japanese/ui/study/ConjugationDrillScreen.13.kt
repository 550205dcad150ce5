/*
 * Renders the end-of-drill summary from a ConjugationUiState snapshot, reading only its drill
 * accuracy, correct and incorrect counts, duration text, question list and form mastery. The
 * accuracy fraction is turned into a whole percentage once, and that one value drives both the
 * ring colour and the centred label. The layout stacks the ring, a four-column stat row, the
 * mastery heat map and two full-width buttons in one vertically scrolling column. The only call
 * back into ConjugationViewModel is restartDrill, made from the button click handlers.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.ui.components.GradientButton
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

// Result page shown after a drill ends: accuracy ring, stat row, heat map and action buttons.
@Composable
private fun DrillResultView(state: ConjugationUiState, viewModel: ConjugationViewModel) {
    // Scaffold's inner padding is applied before verticalScroll so the scrolling area stays inside
    // it, while the horizontal padding after the scroll indents the content within the scrolled
    // area.
    Scaffold { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = AppSpacing.base),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(AppSpacing.xl))

            // drillAccuracy is read as a fraction, and toInt truncates rather than rounds, so
            // 0.796 becomes 79, not 80, and falls into the warning band below.
            val accuracy = (state.drillAccuracy * 100).toInt()
            // Ring colour steps down from success to warning to error as accuracy drops.
            val ringColor = when {
                accuracy >= 80 -> AppColors.success
                accuracy >= 60 -> AppColors.warning
                else -> AppColors.error
            }

            Box(
                modifier = Modifier.size(120.dp),
                contentAlignment = Alignment.Center
            ) {
                // The arc uses the raw fraction, not the truncated percentage, so 0.796 draws
                // 79.6% of the circle beside a label reading 79%.
                CircularProgressIndicator(
                    progress = { state.drillAccuracy.toFloat() },
                    modifier = Modifier.fillMaxSize(),
                    color = ringColor,
                    strokeWidth = 8.dp,
                    trackColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.15f)
                )
                // The label column sits centred on top of the ring inside the 120 dp Box, so its
                // text must fit within the ring's inner space.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        "$accuracy%",
                        color = ringColor,
                        style = AppFont.title.copy(fontSize = 28.sp)
                    )
                    Text(
                        "正确率",
                        color = AppColors.textPlaceholder,
                        style = AppFont.badge
                    )
                }
            }

            Spacer(Modifier.height(AppSpacing.xl))

            // The four cells get equal gaps. The total comes from the question list size rather
            // than correct plus incorrect, so the shown figures are independent values.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly
            ) {
                StatItem("正确", state.drillCorrectCount.toString(), AppColors.success)
                StatItem("错误", state.drillIncorrectCount.toString(), AppColors.error)
                StatItem("用时", state.drillDurationText, AppColors.primary)
                StatItem("总题", state.drillQuestions.size.toString(), AppColors.textSecondary)
            }

            Spacer(Modifier.height(AppSpacing.xl))

            // formMastery is passed through unchanged, and the card alone decides how to draw it.
            ConjugationHeatMapCard(state.formMastery)

            Spacer(Modifier.height(AppSpacing.xl))

            // Primary action: its click calls restartDrill on the view model.
            GradientButton(
                text = "再来一轮",
                onClick = { viewModel.restartDrill() },
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(vertical = 14.dp),
                icon = Icons.Default.Refresh
            )

            Spacer(Modifier.height(AppSpacing.sm))

            OutlinedButton(
                onClick = { viewModel.restartDrill() },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(AppRadius.full),
                border = BorderStroke(1.dp, AppColors.primary),
                contentPadding = PaddingValues(vertical = 14.dp)
            ) {
                Text("返回", color = AppColors.primary)
            }

            // Extra bottom space lets the last button scroll clear of the screen edge.
            Spacer(Modifier.height(AppSpacing.xxl))
        }
    }
}
