/*
 * Draws a thin pill-shaped track with a fill whose width animates toward a clamped progress
 * fraction, plus a text counter of current over total. The progress is clamped once, and that
 * clamped value feeds both the animation target and the accessibility range info. Screen readers
 * therefore get the final value while the fill is still moving. The counter uses tabular figures
 * so the digits keep a fixed width as the numbers change.
 */
package com.pelrefen.japanese.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelrefen.japanese.ui.theme.AppFont

/** 将进度值限制在 0...1 范围内；NaN 按 0 处理 */
fun clampStudyProgress(progress: Float): Float {
    // NaN fails every comparison, so coerceIn would return it unchanged; it is mapped to 0 here
    // first.
    if (progress.isNaN()) return 0f
    // For example, 1.4 becomes 1 and -0.2 becomes 0.
    return progress.coerceIn(0f, 1f)
}

private val ProgressBarHeight = 6.dp

/** 整体进度指示器。 */
@Composable
fun StudyProgressBar(progress: Float, modifier: Modifier = Modifier) {
    val clamped = clampStudyProgress(progress)
    // When the target changes, for example from 0.3 to 0.5, the fill width moves through the
    // values in between over 300 ms.
    val animated by animateFloatAsState(
        targetValue = clamped,
        animationSpec = tween(300),
        label = "studyProgress",
    )
    // A 50 percent radius gives pill-shaped ends; the track and the fill share this shape so their
    // ends line up.
    val shape = RoundedCornerShape(50)

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(ProgressBarHeight)
            .clip(shape)
            // 轨道使用微透明的 outline 色
            .background(MaterialTheme.colorScheme.outline.copy(alpha = 0.80f))
            .semantics {
                contentDescription = "练习进度"
                // This uses the clamped target rather than the animated value, so accessibility
                // reports the final progress at once.
                progressBarRangeInfo = ProgressBarRangeInfo(
                    current = clamped,
                    range = 0f..1f,
                )
            },
    ) {
        // The fill takes the animated fraction of the track width, so at 0 it has no width.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .fillMaxWidth(animated)
                .clip(shape)
                .background(MaterialTheme.colorScheme.primary),
        )
    }
}

/** 进度分子分母文本；数字使用等宽字形。 */
@Composable
fun StudyCounterText(current: Int, total: Int, modifier: Modifier = Modifier) {
    Text(
        text = "$current / $total",
        modifier = modifier.semantics {
            // Screen readers hear this phrase, which carries the same two numbers, instead of the
            // slash form.
            contentDescription = "第 $current 题，共 $total 题"
        },
        style = AppFont.caption.copy(
            fontFeatureSettings = "tnum",
            fontSize = 13.sp,
        ),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
