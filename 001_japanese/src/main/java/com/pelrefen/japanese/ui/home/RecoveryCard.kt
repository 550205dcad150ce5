/*
 * Two stateless home-screen cards built with Jetpack Compose, each sending user actions back
 * through callback lambdas instead of keeping state. RecoveryCard passes dueCount to
 * RecoveryPlanner twice: once for its headline and once per RecoveryOption entry for a daily quota
 * shown on each tappable row. It also offers a dismiss icon and a centred triage link.
 * FadingWordsCard shows nothing when its count is not positive. Otherwise it draws one whole-row
 * button coloured from homePalette, with a line from RetentionMetrics and an optional
 * predicted-mastery line.
 */
package com.pelrefen.japanese.ui.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Healing
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelrefen.japanese.service.RecoveryOption
import com.pelrefen.japanese.service.RecoveryPlanner
import com.pelrefen.japanese.service.RetentionMetrics
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

/**
 * The headline and every option's quota come from dueCount, so a caller who wants new numbers must
 * pass a new count. Tapping dismiss only calls onDismiss and the card stays visible, so the caller
 * decides whether to remove it.
 */
@Composable
fun RecoveryCard(
    dueCount: Int,
    onPick: (RecoveryOption) -> Unit,
    onTriage: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first and fillMaxWidth is chained after it, so the card always
    // stretches across whatever width the caller leaves.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(AppRadius.md),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(0.5.dp, MaterialTheme.colorScheme.outline),
        shadowElevation = 2.dp,
    ) {
        // spacedBy puts the same sm gap between the headline row, the caption, each option row and
        // the triage link, so adding a child adds its gap automatically.
        Column(
            modifier = Modifier.padding(AppSpacing.base),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
        ) {
            // headline + dismiss
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Filled.Healing,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = AppColors.primary,
                )
                Spacer(modifier = Modifier.width(AppSpacing.sm))
                // weight(1f) lets the headline take all leftover width, keeping the close icon at
                // the right end; a long headline wraps instead of pushing the icon out.
                Text(
                    text = RecoveryPlanner.headline(dueCount),
                    modifier = Modifier.weight(1f),
                    style = AppFont.heading.copy(fontSize = 15.sp),
                    color = MaterialTheme.colorScheme.onSurface,
                )
                // This is the only icon in the card with a contentDescription, so screen readers
                // announce the dismiss action. Its tap target is only the 16dp icon itself.
                Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = "今天先不看",
                    modifier = Modifier
                        .size(16.dp)
                        .clickable(onClick = onDismiss),
                    tint = AppColors.textPlaceholder,
                )
            }
            Text(
                text = "先救最容易忘的，其他我帮你排好",
                style = AppFont.caption,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // one tappable row per recovery option
            RecoveryOption.entries.forEach { option ->
                val quota = RecoveryPlanner.dailyQuota(option, dueCount)
                // Rows follow the declaration order of RecoveryOption.entries, so reordering the
                // enum reorders the card. The quota above is recomputed for each option on every
                // recomposition, and the whole rounded surface is the tap target for onPick.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onPick(option) },
                    shape = RoundedCornerShape(AppRadius.sm),
                    color = AppColors.primaryLight,
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = AppSpacing.md, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The weighted title fills the space, so the quota text and chevron stay
                        // pinned to the right edge.
                        Text(
                            text = option.title,
                            modifier = Modifier.weight(1f),
                            style = AppFont.body.copy(fontSize = 14.sp),
                            color = MaterialTheme.colorScheme.onSurface,
                        )
                        // The quota is interpolated as-is; for example, a quota of 12 renders "每天约
                        // 12 个".
                        Text(
                            text = "每天约 $quota 个",
                            style = AppFont.caption,
                            color = AppColors.primary,
                        )
                        Icon(
                            imageVector = Icons.Filled.ChevronRight,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = AppColors.primary,
                        )
                    }
                }
            }

            // escape hatch
            Row(
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .clickable(onClick = onTriage)
                    .padding(top = AppSpacing.xs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The link Row applies clickable before padding, so its top padding is part of the
                // tappable area; align centres it within the Column.
                Text(
                    text = "先快速筛一遍",
                    style = AppFont.caption.copy(fontSize = 12.sp),
                    color = AppColors.textPlaceholder,
                )
                Icon(
                    imageVector = Icons.Filled.ChevronRight,
                    contentDescription = null,
                    modifier = Modifier.size(10.dp),
                    tint = AppColors.textPlaceholder,
                )
            }
        }
    }
}

/**
 * A single card-wide button; count drives both visibility and the main line, and predictedSolid
 * adds an optional second line.
 */
@Composable
fun FadingWordsCard(
    count: Int,
    onStart: () -> Unit,
    modifier: Modifier = Modifier,
    /** How many words are predicted to be firmly mastered; the extra line is hidden when null. */
    predictedSolid: Int? = null,
) {
    // For zero or negative counts the function returns before emitting anything, so no space or
    // padding from the caller's modifier appears.
    if (count <= 0) return // nothing fading, nothing to show
    val p = homePalette()
    // One shape is shared by clip and border so the outline follows the same rounded corners as
    // the clipped background.
    val shape = RoundedCornerShape(20.dp)

    // Modifier order matters here. clip precedes background so the fill is rounded, and clickable
    // sits inside the clip so the ripple is rounded too. padding comes last so the whole card,
    // padding included, is the tap area.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(p.trapBg)
            .border(1.dp, p.trapBorder.copy(alpha = 0.35f), shape)
            .clickable(role = Role.Button, onClick = onStart)
            .padding(AppSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 40dp circle filled with the border colour at 0.28 alpha sits behind a 19dp icon.
        Box(
            modifier = Modifier
                .size(40.dp)
                .background(p.trapBorder.copy(alpha = 0.28f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Filled.History,
                contentDescription = null,
                modifier = Modifier.size(19.dp),
                tint = p.trapText,
            )
        }

        Spacer(Modifier.width(AppSpacing.md))

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Text(
                RetentionMetrics.fadingLine(count),
                style = AppFont.body.copy(fontSize = 14.sp),
                color = p.text,
            )
            // Only null hides the line; zero still shows, so predictedSolid = 0 renders "预计牢固掌握 0
            // 词 · 稳住之后这个数会回来".
            if (predictedSolid != null) {
                Text(
                    "预计牢固掌握 $predictedSolid 词 · 稳住之后这个数会回来",
                    style = AppFont.caption.copy(fontSize = 11.sp, fontWeight = FontWeight.Normal),
                    color = p.placeholder,
                )
            }
        }

        // This chevron is decorative with no description; accessibility relies on the row's
        // Role.Button and its text.
        Icon(
            imageVector = Icons.Filled.ChevronRight,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = p.placeholder,
        )
    }
}
