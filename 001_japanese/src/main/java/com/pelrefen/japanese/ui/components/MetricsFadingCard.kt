/*
 * Renders a tappable card about fading words, and draws nothing when count is zero or negative. It
 * picks warm trap colors from AppColors by whether the theme background is dark. It builds its
 * headline with RetentionMetrics.fadingLine(count) and reuses that text as the click label, so
 * accessibility services describe the action. An icon badge, a weighted text column and a trailing
 * chevron share one row, and tapping anywhere on it calls onStart.
 */
package com.pelrefen.japanese.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelrefen.japanese.service.RetentionMetrics
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

/**
 * 指标回漂卡：展示回漂词数与预计牢固掌握数，点击触发 onStart。
 * 只在 count > 0 时展示。
 * 跟 TrapBanner 同款暖色语系。
 */
@Composable
fun MetricsFadingCard(
    count: Int,
    predictedSolid: Int,
    onStart: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Callers may pass zero freely: nothing is emitted, so no empty card or spacing appears.
    if (count <= 0) return

    // Luminance below 0.5 counts as dark. A near-black background at about 0.02 selects the Dark
    // variants, and white at 1.0 selects the light ones. All three colors switch together.
    val dark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    val bg = if (dark) AppColors.trapBgDark else AppColors.trapBg
    val border = if (dark) AppColors.trapBorderDark else AppColors.trapBorder
    val accent = if (dark) AppColors.trapTextDark else AppColors.trapText

    val c = AppColors
    val shape = RoundedCornerShape(20.dp)
    val line = RetentionMetrics.fadingLine(count)

    // Clip comes before background and clickable so the fill and ripple stay inside the rounded
    // corners. Padding comes last, so the padded area is still part of the tap target.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(bg)
            .border(1.dp, border.copy(alpha = 0.35f), shape)
            .clickable(onClickLabel = line, role = Role.Button, onClick = onStart)
            .padding(AppSpacing.md),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The badge fill reuses the border color at 0.28 alpha, so it follows the same dark or
        // light choice.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(border.copy(alpha = 0.28f)),
            contentAlignment = Alignment.Center,
        ) {
            // The icon is decorative, so it has a null description and the row's click label
            // carries the meaning.
            Icon(
                imageVector = Icons.Filled.History,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = accent,
            )
        }

        // weight(1f) gives the text column the leftover width, which keeps the chevron at the
        // right edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = line,
                color = MaterialTheme.colorScheme.onSurface,
                style = AppFont.body.copy(fontSize = 14.sp),
            )
            Spacer(Modifier.height(3.dp))
            // 弱化辅助说明：预计牢固掌握数
            Text(
                text = "预计牢固掌握 $predictedSolid 词 · 稳住之后这个数会回来",
                color = c.textPlaceholder,
                style = AppFont.caption.copy(fontSize = 11.sp),
            )
        }

        Icon(
            imageVector = Icons.Filled.ChevronRight,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = c.textPlaceholder,
        )
    }
}
