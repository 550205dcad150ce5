/*
 * Draws and measures plain text on a Compose Canvas using pixel sizes. Both functions turn sizePx
 * into sp by dividing by the scope's density and pick bold or normal weight the same way, so a
 * width measured here matches the text drawn.
 */
package com.pelrefen.japanese.ui.platform

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * 在 Canvas 上按基线位置画文字的统一入口；centered 时以 x 为水平中心。
 */
fun DrawScope.drawTextAt(
    measurer: TextMeasurer,
    text: String,
    x: Float,
    baselineY: Float,
    sizePx: Float,
    color: Color,
    bold: Boolean = false,
    centered: Boolean = false,
) {
    // Empty text draws nothing and skips measuring.
    if (text.isEmpty()) return
    val result = measurer.measure(
        text = AnnotatedString(text),
        style = TextStyle(
            fontSize = (sizePx / density).sp,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
        ),
    )
    // Centering subtracts half the measured width: x 100 with width 40 starts drawing at 60.
    val drawX = if (centered) x - result.size.width / 2f else x
    // The top-left is moved up by the first baseline, so the text's baseline lands on baselineY.
    drawText(result, color, Offset(drawX, baselineY - result.firstBaseline))
}

/** 测量一段文字在 Canvas 上的像素宽度（用于排版计算）。 */
fun DrawScope.measureTextWidth(
    measurer: TextMeasurer,
    text: String,
    sizePx: Float,
    bold: Boolean = false,
): Float = measurer.measure(
    text = AnnotatedString(text),
    style = TextStyle(
        fontSize = (sizePx / density).sp,
        fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
    ),
).size.width.toFloat()
