/*
 * Shows the end-of-dictation summary for the counts it is given: a scaled-in emoji, an accuracy
 * percentage, correct, wrong and total counts, and a button that hands control back through
 * onDismiss. Accuracy is the only derived value, and it sets both the emoji and the colour of the
 * percentage.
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

// ── 听写完成 ─────────────────────────────────

@Composable
private fun DictationCompleteScreen(
    correctCount: Int,
    incorrectCount: Int,
    total: Int,
    onDismiss: () -> Unit,
) {
    // A zero total gives 0% instead of a divide-by-zero NaN. Only correctCount counts toward
    // accuracy, and incorrectCount is not checked against total: 7 correct of 10 gives 0.7.
    val accuracy = if (total > 0) correctCount.toFloat() / total else 0f

    // remember keeps the same Animatable across recompositions, and LaunchedEffect(Unit) starts
    // only once when the screen enters composition. The pop-in therefore plays once and is not
    // restarted by later recompositions. A damping ratio of 0.4 is underdamped, so the scale
    // overshoots past 1 before it settles.
    val bounceScale = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        bounceScale.animateTo(1f, spring(dampingRatio = 0.4f, stiffness = 200f))
    }

    Column(
        modifier                = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(AppSpacing.xl),
        horizontalAlignment   = Alignment.CenterHorizontally,
        verticalArrangement   = Arrangement.Center,
    ) {
        // The emoji needs 0.8 while the percentage colour needs only 0.6. At 0.7 the screen shows
        // 💪 with the percentage in the success colour.
        Text(
            if (accuracy >= 0.8f) "🎉" else "💪",
            fontSize = 56.sp,
            modifier = Modifier.graphicsLayer {
                // Emoji pops in with the spring-driven scale
                scaleX = bounceScale.value
                scaleY = bounceScale.value
            },
        )
        Spacer(Modifier.height(AppSpacing.xl))
        Text("听写完成!", style = AppFont.title, color = MaterialTheme.colorScheme.onSurface)
        Spacer(Modifier.height(AppSpacing.sm))
        // toInt truncates rather than rounds, so 2 of 3 (66.67%) shows as 66%.
        Text(
            "正确率 ${(accuracy * 100).toInt()}%",
            style = AppFont.heading.copy(
                color = if (accuracy >= 0.6f) AppColors.success else AppColors.rateAgain,
            ),
        )
        Spacer(Modifier.height(AppSpacing.xl))
        // The three columns show the counts exactly as passed in, evenly spaced across the full
        // width.
        Row(
            modifier              = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("$correctCount", style = AppFont.title.copy(color = AppColors.success))
                Text("正确", style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("$incorrectCount", style = AppFont.title.copy(color = AppColors.rateAgain))
                Text("错误", style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("$total", style = AppFont.title.copy(color = AppColors.primary))
                Text("总计", style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        Spacer(Modifier.height(AppSpacing.xxxl))
        // The screen keeps no state of its own apart from the animation, so leaving depends
        // entirely on the caller's onDismiss.
        GradientButton(
            text        = "返回",
            onClick     = onDismiss,
            contentPadding = PaddingValues(vertical = 15.dp),
            modifier    = Modifier.fillMaxWidth(),
        )
    }
}
