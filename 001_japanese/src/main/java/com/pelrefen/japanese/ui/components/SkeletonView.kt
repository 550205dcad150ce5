/*
 * Draws grey placeholder shapes for loading states in Jetpack Compose, each overlaid with a moving
 * white highlight. shimmer runs an endless animation and uses its value to slide a horizontal
 * gradient band across whatever it is attached to. SkeletonRect and SkeletonCircle clip to their
 * shape, fill with AppColors.bgInset, and then apply shimmer. HomeSkeletonView and
 * WordListSkeleton arrange these blocks into full-screen layouts. Every block starts its own
 * transition, so no animation state is shared between blocks.
 */
package com.pelrefen.japanese.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

// ─────────────────────────────────────────────
//  SkeletonView
//  ✅ 共用骨架屏元件：矩形、圓形、首頁骨架、詞庫骨架
// ─────────────────────────────────────────────

// ── 閃爍（Shimmer）動畫 ───────────────────────

/** 在任意 Modifier 上套用閃爍光效 */
@Composable
fun Modifier.shimmer(): Modifier {
    // The transition is remembered per call site, so each block that calls shimmer keeps one
    // running animation across recompositions instead of restarting it.
    val infiniteTransition = rememberInfiniteTransition(label = "shimmer")
    // The value rises linearly from -1 to 2 over 1500 ms. RepeatMode.Restart then jumps it back to
    // -1, so the highlight always sweeps left to right and never bounces back.
    val shimmerOffset by infiniteTransition.animateFloat(
        initialValue = -1f,
        targetValue  = 2f,
        animationSpec = infiniteRepeatable(
            animation  = tween(1500, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "shimmer_offset",
    )
    // The band runs from offset*300 to (offset+0.6)*300 in pixels, so it is always 180 px wide
    // whatever the block size. At offset -1 it spans -300 to -120, fully off the left edge. At
    // offset 2 it spans 600 to 780. Outside the band the gradient's edge colours are transparent,
    // so only the band shows.
    val brush = Brush.linearGradient(
        colors = listOf(
            Color.Transparent,
            Color.White.copy(alpha = 0.4f),
            Color.Transparent,
        ),
        start = Offset(shimmerOffset * 300f, 0f),
        end   = Offset((shimmerOffset + 0.6f) * 300f, 0f),
    )
    // then keeps the receiver's chain, and the brush is drawn after any earlier background, so it
    // lies on top of the grey fill. Any clip earlier in the chain also bounds the highlight.
    return this.then(Modifier.background(brush))
}

// ── 骨架元件 ──────────────────────────────────

/** 矩形骨架塊（可自訂寬高與圓角） */
@Composable
fun SkeletonRect(
    modifier: Modifier = Modifier,
    width: Dp?         = null,
    height: Dp         = 14.dp,
    cornerRadius: Dp   = AppRadius.xs,
) {
    // The caller's modifier comes first, so a weight passed in sets the slot size. With width
    // null, fillMaxWidth then fills that slot. clip is placed before both background and shimmer
    // so that the fill and the highlight keep the rounded shape.
    Box(
        modifier = modifier
            .then(
                if (width != null) Modifier.width(width) else Modifier.fillMaxWidth()
            )
            .height(height)
            .clip(RoundedCornerShape(cornerRadius))
            .background(AppColors.bgInset)
            .shimmer(),
    )
}

/** 圓形骨架塊 */
@Composable
fun SkeletonCircle(size: Dp = 40.dp, modifier: Modifier = Modifier) {
    // Works like SkeletonRect, with CircleShape applied before the fill and shimmer so the
    // highlight stays round.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(AppColors.bgInset)
            .shimmer(),
    )
}

// ── 首頁骨架屏 ────────────────────────────────

@Composable
fun HomeSkeletonView() {
    // The sections follow the order named in the inline comments, separated by fixed AppSpacing
    // spacers. Nothing here scrolls, so content taller than the screen is cut off.
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = AppSpacing.base)
    ) {
        Spacer(Modifier.height(AppSpacing.xl))

        // 頂部工具列骨架
        SkeletonRect(height = 40.dp, cornerRadius = AppRadius.full)
        Spacer(Modifier.height(AppSpacing.base))

        // 今日目標卡骨架
        Box(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(AppColors.bgCard)
                .border(0.5.dp, AppColors.border, RoundedCornerShape(18.dp))
        ) {
            Column {
                Row(
                    Modifier.padding(AppSpacing.base),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    SkeletonRect(width = 56.dp, height = 56.dp, cornerRadius = 14.dp)
                    Spacer(Modifier.width(AppSpacing.md))
                    // weight(1f) gives this column the row width left over after the 56 dp square
                    // and spacer. This lets the width-less bar below stretch only to the card's
                    // inner edge.
                    Column(Modifier.weight(1f)) {
                        SkeletonRect(width = 140.dp, height = 16.dp)
                        Spacer(Modifier.height(AppSpacing.sm))
                        SkeletonRect(width = 100.dp, height = 22.dp)
                        Spacer(Modifier.height(AppSpacing.sm))
                        // With no width given, this 6 dp pill fills the column, giving a
                        // full-width progress bar.
                        SkeletonRect(height = 6.dp, cornerRadius = AppRadius.full)
                    }
                }
                // 統計列骨架
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = AppSpacing.lg, vertical = AppSpacing.md),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment     = Alignment.CenterVertically,
                ) {
                    // SpaceBetween in the row above places this column at the left, the second one
                    // in the middle and the pill at the right edge.
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        SkeletonRect(width = 30.dp, height = 22.dp)
                        Spacer(Modifier.height(4.dp))
                        SkeletonRect(width = 60.dp, height = 11.dp)
                    }
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        SkeletonRect(width = 30.dp, height = 22.dp)
                        Spacer(Modifier.height(4.dp))
                        SkeletonRect(width = 60.dp, height = 11.dp)
                    }
                    SkeletonRect(width = 100.dp, height = 42.dp, cornerRadius = AppRadius.full)
                }
            }
        }

        Spacer(Modifier.height(AppSpacing.base))

        // 快速入口骨架
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.md),
            verticalAlignment     = Alignment.Top,
        ) {
            // Both halves get weight(1f) and a null width. Each therefore fills an equal share of
            // the row after the md gap is taken out.
            SkeletonRect(modifier = Modifier.weight(1f), height = 46.dp, cornerRadius = 14.dp)
            SkeletonRect(modifier = Modifier.weight(1f), height = 46.dp, cornerRadius = 14.dp)
        }

        Spacer(Modifier.height(AppSpacing.md))

        // 我的詞庫標題骨架
        SkeletonRect(width = 80.dp, height = 15.dp)
        Spacer(Modifier.height(AppSpacing.md))

        // 詞庫列表骨架（4 列）
        Box(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(AppColors.bgCard)
                .border(0.5.dp, AppColors.border, RoundedCornerShape(18.dp))
        ) {
            Column(Modifier.padding(14.dp)) {
                // The number of rows is fixed at four and does not depend on any data.
                repeat(4) {
                    Row(
                        Modifier.padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        SkeletonCircle(size = 20.dp)
                        Spacer(Modifier.width(AppSpacing.md))
                        SkeletonRect(width = 60.dp, height = 12.dp)
                        // The weighted spacer takes all spare width, which pushes the 120 dp bar
                        // to the row's right edge.
                        Spacer(Modifier.weight(1f))
                        SkeletonRect(width = 120.dp, height = 8.dp, cornerRadius = AppRadius.full)
                    }
                }
            }
        }

        Spacer(Modifier.height(AppSpacing.lg))

        // 游戏入口骨架標題
        SkeletonRect(width = 80.dp, height = 15.dp)
        Spacer(Modifier.height(AppSpacing.md))

        // 游戏入口三格骨架
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.md),
            verticalAlignment     = Alignment.Top,
        ) {
            // Three tiles with equal weight split the row evenly, with spacedBy adding md gaps
            // only between them.
            repeat(3) {
                Box(
                    Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(AppRadius.md))
                        .background(AppColors.bgCard)
                        .border(0.5.dp, AppColors.border, RoundedCornerShape(AppRadius.md))
                ) {
                    Column(
                        Modifier.padding(vertical = AppSpacing.base),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        SkeletonRect(width = 50.dp, height = 50.dp, cornerRadius = AppRadius.md)
                        Spacer(Modifier.height(AppSpacing.md))
                        SkeletonRect(width = 48.dp, height = 12.dp)
                    }
                }
            }
        }
    }
}

// ── 詞庫骨架屏 ────────────────────────────────

@Composable
fun WordListSkeleton(rowCount: Int = 8) {
    // The list is drawn as rowCount rows of a two-line text block plus a pill on the right,
    // separated by thin border lines.
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = AppSpacing.base)
    ) {
        // repeat runs zero times when rowCount is 0 or negative, which leaves an empty padded
        // column.
        repeat(rowCount) { index ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = AppSpacing.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        SkeletonRect(width = 80.dp,  height = 18.dp)
                        Spacer(Modifier.width(AppSpacing.sm))
                        SkeletonRect(width = 50.dp,  height = 12.dp)
                    }
                    Spacer(Modifier.height(AppSpacing.xs))
                    SkeletonRect(width = 120.dp, height = 12.dp)
                }
                // The weighted column before this takes all free width, so the pill sits at the
                // right edge.
                SkeletonRect(width = 40.dp, height = 20.dp, cornerRadius = AppRadius.full)
            }
            // A divider goes only between rows, never after the last one. For example, rowCount 8
            // gives 7 dividers and rowCount 1 gives none.
            if (index < rowCount - 1) {
                Box(Modifier.fillMaxWidth().height(0.5.dp).background(AppColors.border))
            }
        }
    }
}
