/*
 * Gives each MiniSkin a colour trio and a corner shape, and draws a MiniCard in one of four
 * layouts. MiniSkinContent picks the layout by skin, and each layout reads its colours from the
 * mappings above. Nothing here applies background() or shape(), so whatever hosts MiniSkinContent
 * has to paint and clip the card itself. Every layout shows headword, reading and meaning the same
 * way. An empty reading hides the reading and its gap, and the meaning appears only when revealed
 * is true, with a per-skin placeholder otherwise.
 */
package com.pelrefen.japanese.desktop.mini

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 四套 Mini 皮肤的渲染，皮肤只渲染内容。
 */

fun MiniSkin.background(): Color = when (this) {
    // Each when here is an expression with no else branch, so it must cover every MiniSkin; a new
    // skin won't compile until it has an entry in all four mappings.
    MiniSkin.NOTE -> Color(0xFFFFF3B0)
    MiniSkin.TERMINAL -> Color(0xFF1B1F23)
    MiniSkin.TOAST -> Color(0xFFF7F7F9)
    // Colours are ARGB longs, and only this entry has an alpha byte below FF, so the PLAIN
    // background is slightly see-through.
    MiniSkin.PLAIN -> Color(0xE6222428)
}

fun MiniSkin.foreground(): Color = when (this) {
    MiniSkin.NOTE -> Color(0xFF3B2F00)
    MiniSkin.TERMINAL -> Color(0xFFD7DEE5)
    MiniSkin.TOAST -> Color(0xFF1C1C1E)
    MiniSkin.PLAIN -> Color(0xFFFFFFFF)
}

/**
 * secondary() is the muted colour every layout uses for readings, labels and the unrevealed
 * placeholder.
 */
fun MiniSkin.secondary(): Color = when (this) {
    MiniSkin.NOTE -> Color(0xFF8A7A2E)
    MiniSkin.TERMINAL -> Color(0xFF7D8590)
    MiniSkin.TOAST -> Color(0xFF6E6E73)
    MiniSkin.PLAIN -> Color(0xFFB9BCC4)
}

/** 四套皮肤的圆角：NOTE 微圆 / TERMINAL 中等 / TOAST 大圆 / PLAIN 胶囊。 */
fun MiniSkin.shape(): RoundedCornerShape = when (this) {
    MiniSkin.NOTE -> RoundedCornerShape(4.dp)
    MiniSkin.TERMINAL -> RoundedCornerShape(6.dp)
    MiniSkin.TOAST -> RoundedCornerShape(12.dp)
    // The Int overload is a percentage of the shorter side, so 50 rounds both ends fully and keeps
    // a capsule at any width.
    MiniSkin.PLAIN -> RoundedCornerShape(50)
}

/**
 * The caller's modifier reaches only the chosen layout's outermost Column or Row, ahead of
 * fillMaxSize and padding, so the caller's size limits apply before the inner padding.
 */
@Composable
fun MiniSkinContent(skin: MiniSkin, card: MiniCard, modifier: Modifier = Modifier) {
    when (skin) {
        MiniSkin.NOTE -> NoteSkin(card, modifier)
        MiniSkin.TERMINAL -> TerminalSkin(card, modifier)
        MiniSkin.TOAST -> ToastSkin(card, modifier)
        MiniSkin.PLAIN -> PlainSkin(card, modifier)
    }
}

/** 备忘录：小标题「备忘」+ 词头/读音 + 释义。 */
@Composable
private fun NoteSkin(card: MiniCard, modifier: Modifier) {
    // Colours come from the mappings above rather than literals, so a palette edit there restyles
    // this layout too.
    val fg = MiniSkin.NOTE.foreground()
    val sec = MiniSkin.NOTE.secondary()

    Column(
        modifier = modifier.fillMaxSize().padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("备忘", color = sec, fontSize = 10.sp)
        Spacer(Modifier.height(2.dp))
        // Bottom alignment plus the reading's 3 dp bottom padding sets the small reading slightly
        // above the baseline area of the 22 sp headword.
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                card.headword,
                color = fg,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // An empty reading drops both the text and its 8 dp gap, so no stray space trails the
            // headword.
            if (card.reading.isNotEmpty()) {
                Spacer(Modifier.width(8.dp))
                Text(
                    card.reading,
                    color = sec,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(bottom = 3.dp),
                )
            }
        }
        // Until revealed, a dotted placeholder in the muted colour stands in for the meaning;
        // maxLines = 1 keeps a long meaning to one ellipsized line.
        Text(
            text = if (card.revealed) card.meaning else "· · ·",
            color = if (card.revealed) fg else sec,
            fontSize = 13.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** 终端：命令提示行 + 词头/读音 + 注释行与闪烁光标，等宽字体。 */
@Composable
private fun TerminalSkin(card: MiniCard, modifier: Modifier) {
    val fg = MiniSkin.TERMINAL.foreground()
    val sec = MiniSkin.TERMINAL.secondary()
    val mono = FontFamily.Monospace

    // Alpha runs linearly from 1 to 0 over 600 ms and Reverse runs it back, so the cursor fades
    // out and in every 1200 ms for as long as this skin is composed.
    val cursor = rememberInfiniteTransition(label = "cursor")
    val blink = cursor.animateFloat(
        initialValue = 1f,
        targetValue = 0f,
        animationSpec = infiniteRepeatable(
            animation = tween(600, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "cursor",
    )

    Column(
        modifier = modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 9.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        // The backslash keeps $ literal instead of starting a string template; with no overflow
        // setting, a narrow card clips this line rather than ellipsizing it.
        Text(
            "\$ jp next --level auto",
            color = Color(0xFF7EE787),
            fontSize = 11.sp,
            fontFamily = mono,
            maxLines = 1,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                card.headword,
                color = fg,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = mono,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (card.reading.isNotEmpty()) {
                Spacer(Modifier.width(8.dp))
                // Only this layout wraps the reading in brackets; the others show it bare.
                Text(
                    "[${card.reading}]",
                    color = sec,
                    fontSize = 11.sp,
                    fontFamily = mono,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Unrevealed, only the "# " prefix shows, so the blinking cursor sits right after it
            // like a prompt awaiting input.
            Text(
                text = if (card.revealed) "# ${card.meaning}" else "# ",
                color = sec,
                fontSize = 12.sp,
                fontFamily = mono,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false),
            )
            // The meaning text has weight(1f, fill = false), so it takes only the width it needs,
            // up to what is left; a long meaning is ellipsized and never pushes this cursor out of
            // the row.
            Text(
                "▍",
                color = fg,
                fontSize = 12.sp,
                fontFamily = mono,
                modifier = Modifier.alpha(blink.value),
            )
        }
    }
}

/** 系统 Toast：通知横幅 — 左图标、上小注(提醒事项·现在)、下粗内容；浅底大圆角。 */
@Composable
private fun ToastSkin(card: MiniCard, modifier: Modifier) {
    val fg = MiniSkin.TOAST.foreground()
    val sec = MiniSkin.TOAST.secondary()

    Row(
        modifier = modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 28 dp rounded square holding one character stands in for an app icon; its colour is
        // fixed rather than taken from the palette.
        Box(
            modifier = Modifier.size(28.dp).clip(RoundedCornerShape(7.dp)).background(Color(0xFF5B7BFF)),
            contentAlignment = Alignment.Center,
        ) { Text("提", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives this column all the width left after the icon and spacer, which bounds
        // the rows inside so their ellipsis can take effect.
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
            modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.Top) {
                // The weighted label fills the rest of the row and pushes "现在" to the right edge,
                // where a timestamp would sit.
                Text("提醒事项", color = sec, fontSize = 10.sp,
                    modifier = Modifier.weight(1f))
                Text("现在", color = sec, fontSize = 10.sp)
            }
            Row(verticalAlignment = Alignment.Bottom) {
                Text(card.headword, color = fg, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (card.reading.isNotEmpty()) {
                    Spacer(Modifier.width(6.dp))
                    Text(card.reading, color = sec, fontSize = 11.sp, maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(bottom = 2.dp))
                }
            }
            // Unrevealed cards show a tap prompt here in place of the dotted placeholders the
            // other skins use.
            Text(
                text = if (card.revealed) card.meaning else "点一下查看",
                color = if (card.revealed) fg else sec,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** 简洁药丸：左侧圆点 + 词头/读音 + 右侧释义。 */
@Composable
private fun PlainSkin(card: MiniCard, modifier: Modifier) {
    val fg = MiniSkin.PLAIN.foreground()
    val sec = MiniSkin.PLAIN.secondary()

    Row(
        modifier = modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 6 dp dot in the same green as the terminal prompt line.
        Box(
            modifier = Modifier.size(6.dp).clip(CircleShape).background(Color(0xFF7EE787)),
        )
        Spacer(Modifier.width(10.dp))
        // The headword and reading carry no weight, so they are measured first. The weighted
        // meaning gets only the width that remains, and a very long headword can leave it none.
        Text(
            card.headword,
            color = fg,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (card.reading.isNotEmpty()) {
            Spacer(Modifier.width(6.dp))
            Text(
                card.reading,
                color = sec,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // This 10 dp gap stays even when the reading is empty, so the meaning always sits apart
        // from the headword.
        Spacer(Modifier.width(10.dp))
        Text(
            text = if (card.revealed) card.meaning else "···",
            color = if (card.revealed) fg else sec,
            fontSize = 13.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false),
        )
    }
}
