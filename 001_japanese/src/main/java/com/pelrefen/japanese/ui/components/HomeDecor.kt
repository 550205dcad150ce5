/*
 * Provides decoration and motion helpers for hero cards. heroBandBottomPadding derives the bottom
 * clearance from the same aspect ratio that HeroDecor uses to draw its full-width band, so padded
 * content stays above half the band. HeroDecor layers the band and an optional corner image over
 * its parent box, picking alpha and tint from how bright the surface color is. pressScale and
 * appearLift change only graphicsLayer scale, alpha and translation, so they never affect layout;
 * pressScale needs the interaction source that a clickable elsewhere feeds.
 */
package com.pelrefen.japanese.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelrefen.japanese.platform.heroBandPainter
import com.pelrefen.japanese.platform.heroCornerPainter

/** 底部竹帘装饰带画布的宽高比。 */
const val HERO_BAND_ASPECT = 3.1088083f

/**
 * 英雄卡片专用的底部内边距。
 * 清避量取「半幅帘」高度（卡片宽度 ÷ HERO_BAND_ASPECT ÷ 2），并以 [min]（默认 58dp）兜底。
 */
fun heroBandBottomPadding(cardWidth: Dp, min: Dp = 58.dp): Dp {
    // Band height is the width divided by the aspect. A 400dp card gives about 128.7dp, so half is
    // about 64.3dp. A 360dp card gives about 57.9dp, so the 58dp floor wins.
    val half = cardWidth / HERO_BAND_ASPECT / 2
    return if (half > min) half else min
}

/**
 * Hero 卡片的装饰层（竹帘 + 右上角图）。
 *
 * - 竹帘：以 [ContentScale.FillWidth] 按宽度铺满、贴底定位。
 *   暗色方案：以原图透明度掩模 [BlendMode.SrcIn] 染成 #B9CCEA，不透明度 0.42；亮色为 0.92。
 * - 右上角图：由 [heroCornerPainter] 提供，为 null 时不画。
 */
@Composable
fun BoxScope.HeroDecor(cornerSize: Dp = 96.dp, showCorner: Boolean = true) {
    // Darkness is judged from the theme's surface color, not from a system flag, so any dark
    // custom scheme also gets the tinted band.
    val isDark = MaterialTheme.colorScheme.surface.luminance() < 0.5f
    val bandAlpha = if (isDark) 0.42f else 0.92f
    // SrcIn keeps only the image's alpha shape and fills it with the flat color.
    val tint = if (isDark) ColorFilter.tint(Color(0xFFB9CCEA), BlendMode.SrcIn) else null

    // matchParentSize lays this layer over the parent's content without changing how big the
    // parent measures.
    Box(modifier = Modifier.matchParentSize()) {
        // A null painter skips the band entirely.
        heroBandPainter()?.let { painter ->
            Image(
                painter = painter,
                contentDescription = null,
                modifier = Modifier.fillMaxWidth().align(Alignment.BottomCenter),
                contentScale = ContentScale.FillWidth,
                alpha = bandAlpha,
                colorFilter = tint,
            )
        }
        if (showCorner) {
            // The corner image shares the band's alpha and tint. It is shifted 14dp right and 14dp
            // up, past the top-right corner.
            heroCornerPainter()?.let { painter ->
                Image(
                    painter = painter,
                    contentDescription = null,
                    modifier = Modifier
                        .size(cornerSize)
                        .align(Alignment.TopEnd)
                        .offset(x = 14.dp, y = (-14).dp),
                    alpha = bandAlpha,
                    colorFilter = tint,
                )
            }
        }
    }
}

/**
 * 按压反馈：pressed 时缩放到 [scale]，松开后弹簧回弹到 1。
 * 本修饰符只演按压，不挂 clickable。
 */
@Composable
fun Modifier.pressScale(
    interactionSource: MutableInteractionSource,
    scale: Float = 0.97f,
): Modifier {
    // The target follows only the pressed state, so a release or a cancel both drive it back to 1.
    val pressed by interactionSource.collectIsPressedAsState()
    val s by animateFloatAsState(
        targetValue = if (pressed) scale else 1f,
        animationSpec = spring(dampingRatio = 0.6f, stiffness = 400f),
        label = "pressScale",
    )
    // graphicsLayer scales around the center by default and leaves the measured size unchanged.
    return this.graphicsLayer { scaleX = s; scaleY = s }
}

/**
 * 卡片进入动效：淡入上移 450ms，按 [delayMillis] 延迟开始。
 * 是否已播放记入 saveable，重建后不重播。
 */
@Composable
fun Modifier.appearLift(delayMillis: Int = 0): Modifier {
    var shown by rememberSaveable { mutableStateOf(false) }
    // Starting at 1 when the animation has already played makes a restored composable appear at
    // once, with no flash.
    val progress = remember { Animatable(if (shown) 1f else 0f) }
    // The Unit key runs this once per entry into composition. If the composable leaves before the
    // animation ends, shown stays false and the animation replays next time.
    LaunchedEffect(Unit) {
        if (!shown) {
            progress.animateTo(1f, tween(450, delayMillis, FastOutSlowInEasing))
            // This is set only after animateTo returns, so a cancelled run is not recorded.
            shown = true
        }
    }
    return this.graphicsLayer {
        // Reading progress inside the layer block updates drawing each frame without recomposing.
        val p = progress.value
        alpha = p
        // At p = 0 the content is transparent and sits 12dp lower. At p = 0.5 it sits 6dp lower at
        // half alpha.
        translationY = (1f - p) * 12.dp.toPx()
    }
}
