/*
 * Renders a mastery badge as a rounded, single-line pill whose text and fill colors depend on the
 * badge tier and on whether the theme background is dark; MasteryPill measures darkness and
 * masteryPillColors picks the color pair.
 */
package com.pelrefen.japanese.ui.roster

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelrefen.japanese.service.MasteryBadge
import com.pelrefen.japanese.service.MasteryTier
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius

/** 掌握阶段徽标:把 [MasteryBadge] 渲染成一枚紧凑药丸。 */
@Composable
fun MasteryPill(badge: MasteryBadge, modifier: Modifier = Modifier) {
    // The theme counts as dark when background luminance is below 0.5, e.g. a near-black
    // background near 0.02.
    val dark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    val (fg, bg) = masteryPillColors(badge, dark)
    Text(
        text = badge.label,
        modifier = modifier
            .clip(RoundedCornerShape(AppRadius.full))
            .background(bg)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = fg,
        maxLines = 1,
        style = AppFont.caption.copy(fontSize = 11.sp, fontWeight = FontWeight.Medium),
    )
}

/**
 * Returns foreground to background; backgrounds are low-alpha tints (0.10 to 0.22) of an accent so
 * the pill reads as a soft fill behind its text.
 */
fun masteryPillColors(badge: MasteryBadge, dark: Boolean): Pair<Color, Color> {
    val gray = if (dark) AppColors.textPlaceholderDark else AppColors.textPlaceholder
    val gray2 = if (dark) AppColors.textSecondaryDark else AppColors.textSecondary
    // Success color moved 45% of the way toward textPrimary, used as light-theme text for the null
    // and SOLID cases.
    val green = lerp(AppColors.success, AppColors.textPrimary, 0.45f)
    return when (badge.tier) {
        // A badge with no tier gets the faintest success tint, 0.10 alpha.
        null -> (if (dark) AppColors.success.copy(alpha = 0.8f) else green) to
            AppColors.success.copy(alpha = 0.10f)
        MasteryTier.NOT_LEARNED -> (if (dark) gray else AppColors.textSecondary) to
            gray.copy(alpha = 0.12f)
        // LEARNING and NEWLY_LEARNED share one primary-based style.
        MasteryTier.LEARNING, MasteryTier.NEWLY_LEARNED -> (if (dark) AppColors.primaryDM else AppColors.primaryDark) to
            (if (dark) AppColors.primaryDM else AppColors.primary).copy(alpha = 0.12f)
        MasteryTier.SELF_ASSESSED -> gray2 to gray2.copy(alpha = 0.12f)
        // FADING has the strongest tint, 0.22 alpha of warning, in both themes.
        MasteryTier.FADING -> (if (dark) AppColors.warning else AppColors.trapText) to
            AppColors.warning.copy(alpha = 0.22f)
        MasteryTier.SOLID -> (if (dark) AppColors.success else green) to
            AppColors.success.copy(alpha = 0.16f)
    }
}
