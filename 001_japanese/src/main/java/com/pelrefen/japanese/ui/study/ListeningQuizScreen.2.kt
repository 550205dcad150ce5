/*
 * Shows the end-of-quiz summary for a listening test from three counts the caller supplies, and
 * does not check that they agree. The counts feed a single accuracy ratio, which picks the emoji
 * and the colour of the percentage line. A spring animation scales the emoji in once when the
 * screen enters composition, and the button hands control back through onDismiss.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.ui.components.GradientButton
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

// Completion screen: the animated emoji, the score summary and the return button.
@Composable
private fun ListeningQuizCompleteScreen(
    correctCount: Int,
    incorrectCount: Int,
    total: Int,
    onDismiss: () -> Unit,
) {
    // Guarding on total avoids a division by zero, so an empty quiz shows 0%; for example, 7
    // correct out of 10 gives 0.7.
    val accuracy = if (total > 0) correctCount.toFloat() / total else 0f
    // The scale starts at 0 so the emoji is invisible at first, and remember keeps the same
    // Animatable across recompositions.
    val bounceScale = remember { Animatable(0f) }
    // Keyed on Unit, the effect runs only once per entry into composition; the low damping ratio
    // of 0.4 makes the scale overshoot 1 before it settles.
    LaunchedEffect(Unit) { bounceScale.animateTo(1f, animationSpec = spring(dampingRatio = 0.4f, stiffness = 200f)) }

    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(AppSpacing.xl),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The emoji and the percentage colour use different thresholds, so 0.7 gets the second
        // emoji but the success colour.
        val emoji = if (accuracy >= 0.8f) "🎉" else "💪"
        // The scale is read inside the graphicsLayer block, so each animation frame changes only
        // the layer and does not recompose the Text.
        Text(emoji, fontSize = 56.sp, modifier = Modifier.graphicsLayer { scaleX = bounceScale.value; scaleY = bounceScale.value })
        Spacer(Modifier.height(AppSpacing.xl))
        Text("听力测试完成!", style = AppFont.title, color = MaterialTheme.colorScheme.onSurface)
        Spacer(Modifier.height(AppSpacing.sm))
        // toInt truncates rather than rounds, so 2 of 3 shows 66%.
        Text("正确率 ${(accuracy * 100).toInt()}%", style = AppFont.heading.let {
            it.copy(color = if (accuracy >= 0.6f) AppColors.success else AppColors.rateAgain)
        })
        Spacer(Modifier.height(AppSpacing.xl))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("$correctCount", style = AppFont.title.copy(color = AppColors.success))
                Text("正确", style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // incorrectCount is shown exactly as passed, not computed as total minus
                // correctCount.
                Text("$incorrectCount", style = AppFont.title.copy(color = AppColors.rateAgain))
                Text("错误", style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("$total", style = AppFont.title.copy(color = AppColors.primary))
                Text("总计", style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        Spacer(Modifier.height(AppSpacing.xxxl))
        GradientButton("返回", onClick = onDismiss, modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(vertical = 15.dp))
    }
}
