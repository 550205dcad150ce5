/*
 * Builds the shared Compose pieces of the practice screens: width and glow modifiers, a primary
 * button, a question card, pill badges and an answer-option row. PracticePrimaryButton and
 * PracticeQuestionCard layer these modifiers onto GradientButton and appCard. LevelSoftBadge
 * derives both SoftBadge colours from a single colour. PracticeOptionRow holds no state: callers
 * pass revealed, isCorrect and isSelected, and the row picks its fill, border, text colour and
 * trailing icon from them. It then hands the chosen text colour to the caller's content so labels
 * follow the row state, and once revealed the row stops taking clicks.
 */
package com.pelrefen.japanese.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

/** Caps the width at the practice layout's maximum content width, then fills what is left. */
fun Modifier.practiceContentWidth(): Modifier =
    widthIn(max = PracticeLayout.maxContentWidth).fillMaxWidth()

/** A soft primary-coloured shadow in a pill shape. */
fun Modifier.primaryGlow(): Modifier = shadow(
    elevation = 10.dp,
    shape = RoundedCornerShape(AppRadius.full),
    ambientColor = AppColors.primary.copy(alpha = 0.18f),
    spotColor = AppColors.primary.copy(alpha = 0.32f),
)

/** A full-width GradientButton that gains the primary glow while enabled. */
@Composable
fun PracticePrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // The caller's modifier comes first and fillMaxWidth follows it. The glow is appended only
    // while enabled, so a disabled button draws no shadow.
    val sized = modifier.fillMaxWidth().then(if (enabled) Modifier.primaryGlow() else Modifier)
    GradientButton(text, onClick, sized, enabled, PaddingValues(vertical = 15.dp))
}

/** The practice screens' question card (`appCard`, optionally decorated with `HeroDecor`). */
@Composable
fun PracticeQuestionCard(
    modifier: Modifier = Modifier,
    decorated: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Box children draw in order, so the optional decor layer sits behind the Column that follows
    // it.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .appCard(),
        contentAlignment = Alignment.TopStart,
    ) {
        if (decorated) {
            // matchParentSize sizes the decor to the Box without taking part in measuring it, so
            // the card's height comes from the Column alone. The 0.8 alpha layer fades the whole
            // decor as one.
            Box(Modifier.matchParentSize().graphicsLayer { alpha = 0.8f }) { HeroDecor() }
        }
        // The decorated card gets 64.dp of bottom padding and the plain card gets AppSpacing.xl,
        // so a decorated card is taller for the same content.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = AppSpacing.base,
                    top = AppSpacing.xl,
                    end = AppSpacing.base,
                    // The decorated card gets extra bottom space.
                    bottom = if (decorated) 64.dp else AppSpacing.xl,
                ),
            horizontalAlignment = Alignment.CenterHorizontally,
            content = content,
        )
    }
}

/** A rounded pill badge with a soft fill. */
@Composable
fun SoftBadge(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = AppColors.primary,
    background: Color = AppColors.primaryLight,
) {
    // Clipping before background gives the fill the pill shape. Padding applied after background
    // keeps the fill extending around the text.
    Text(
        text = text,
        modifier = modifier
            .clip(RoundedCornerShape(AppRadius.full))
            .background(background)
            .padding(horizontal = AppSpacing.sm, vertical = 2.dp),
        color = color,
        style = AppFont.badge.copy(fontSize = 11.sp),
    )
}

/** [levelName] displayed as a [SoftBadge] in [color] with a 14% alpha fill of the same colour. */
@Composable
fun LevelSoftBadge(levelName: String, color: Color, modifier: Modifier = Modifier) {
    // The fill is the same colour at 14% alpha, so a badge given a solid colour gets a faint tint
    // of that colour behind its text.
    SoftBadge(levelName, modifier, color = color, background = color.copy(alpha = 0.14f))
}

/** A single answer-option row: letter circle + content + right-edge result icon.
 *
 *  Pre-answer: selected = primaryLight/primary; unselected = surface/outline.
 *  Post-answer (revealed): correct row = rateGoodBg/rateGood + CheckCircle;
 *  wrong chosen row = rateAgainBg/rateAgain + Cancel. */
@Composable
fun PracticeOptionRow(
    revealed: Boolean,
    isCorrect: Boolean,
    isSelected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    letter: String? = null,
    content: @Composable RowScope.(Color) -> Unit,
) {
    val surface = MaterialTheme.colorScheme.surface
    val outline = MaterialTheme.colorScheme.outline
    val onSurface = MaterialTheme.colorScheme.onSurface

    // The branches are checked in order, and correctness wins over selection. A revealed row that
    // is both correct and selected gets rateGoodBg. A revealed, selected, wrong row gets
    // rateAgainBg. A revealed row that is neither falls through to surface, because the isSelected
    // branch is false for it.
    val bg = when {
        revealed && isCorrect  -> AppColors.rateGoodBg
        revealed && isSelected -> AppColors.rateAgainBg
        isSelected             -> AppColors.primaryLight
        else                   -> surface
    }
    // The border follows the same branch order as the fill, so fill and border always come from
    // the same state.
    val border = when {
        revealed && isCorrect  -> AppColors.rateGoodBd
        revealed && isSelected -> AppColors.rateAgainBd
        isSelected             -> AppColors.primary
        else                   -> outline
    }
    // There is no selected-only branch here, so a selected row keeps onSurface text before reveal;
    // only the fill and border mark the selection.
    val textColor = when {
        revealed && isCorrect  -> AppColors.rateGood
        revealed && isSelected -> AppColors.rateAgain
        else                   -> onSurface
    }
    val shape = RoundedCornerShape(AppRadius.sm)
    // The border is drawn over the clipped fill, and clickable comes before padding, so the whole
    // rounded row, padding included, is the tap target. clickable is disabled once revealed, which
    // locks the answer.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(bg)
            .border(BorderStroke(1.dp, border), shape)
            .clickable(enabled = !revealed, onClick = onClick)
            .padding(horizontal = AppSpacing.md, vertical = AppSpacing.md),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Letter circle — only when a letter is provided.
        if (letter != null) {
            // Before reveal the circle uses a primaryLight fill with no border. After reveal it
            // copies the row's fill and border so it matches the result colour.
            Surface(
                modifier = Modifier.size(30.dp),
                shape = CircleShape,
                color = if (revealed) bg else AppColors.primaryLight,
                border = if (revealed) BorderStroke(1.dp, border) else null,
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Text(
                        text = letter,
                        color = if (revealed) textColor else AppColors.primary,
                        style = AppFont.heading.copy(fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
                    )
                }
            }
            // The spacer is emitted only together with the circle, so rows without a letter start
            // their content flush at the padding.
            Spacer(Modifier.width(AppSpacing.md))
        }

        // Caller-provided content, given the row's text colour
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Content sits in a weight(1f) Row and so takes all remaining width, which pushes the
            // result icon to the right edge.
            content(textColor)
        }

        // Trailing result icon (post-answer only)
        if (revealed && isCorrect) {
            // A correct row always shows the check, whether selected or not. The cancel icon
            // appears only on a selected wrong row, and unselected wrong rows get no icon. The
            // check is tinted with AppColors.success rather than the row's rateGood text colour.
            Icon(Icons.Filled.CheckCircle, contentDescription = "正确答案",
                modifier = Modifier.size(20.dp), tint = AppColors.success)
        } else if (revealed && isSelected) {
            Icon(Icons.Filled.Cancel, contentDescription = "你选的",
                modifier = Modifier.size(20.dp), tint = AppColors.rateAgain)
        }
    }
}
