/*
 * Draws a Japanese pitch-accent diagram: the accent string is parsed, the kana is split into
 * moras, and PitchAccent.pattern turns the mora count and accent into a list of high/low levels. A
 * Canvas draws those levels as a stepped line above a row of mora text cells, and the accent
 * numeral and its label sit to the right. The second overload looks up the accent string for a
 * word id in the database, then hands it to the first overload.
 */
package com.pelrefen.japanese.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont

/**
 * Pitch-accent diagram under the kana reading: per-mora cells with a
 * High/Low line over them, vertical connectors where the level changes,
 * and the accent numeral with its label beside it.
 */
@Composable
fun PitchAccentView(
    kana: String,
    pitchAccent: String?,
    modifier: Modifier = Modifier,
) {
    // When parse yields null, the composable emits nothing at all, so the whole diagram is hidden.
    val accent = PitchAccent.parse(pitchAccent) ?: return
    // Keyed on kana, so the mora split only reruns when the reading changes.
    val moras = remember(kana) { PitchAccent.moras(kana) }
    if (moras.isEmpty()) return
    // The pattern depends only on the mora count and the accent, so those are its only keys.
    val levels = remember(moras.size, accent) { PitchAccent.pattern(moras.size, accent) }
    // The cell width comes from 22.sp, so the cells grow and shrink with the user's font scale.
    val cell = with(LocalDensity.current) { 22.sp.toDp() }
    val lineH = 16.dp
    val lineColor = AppColors.primary
    val textColor = MaterialTheme.colorScheme.onSurface
    Row(modifier, verticalAlignment = Alignment.Bottom) {
        Column(horizontalAlignment = Alignment.Start) {
            // High/Low accent line
            Canvas(Modifier.width(cell * levels.size).height(lineH)) {
                // The canvas is cell times levels.size wide, so w equals one cell in pixels, and
                // each segment sits over one text cell.
                val w = size.width / levels.size
                // The high and low y values are inset 2dp from the canvas edges, so the 2dp
                // round-capped stroke stays inside the canvas.
                val high = 2.dp.toPx()
                val low = size.height - 2.dp.toPx()
                val stroke = 2.dp.toPx()
                levels.forEachIndexed { i, isHigh ->
                    val y = if (isHigh) high else low
                    val x0 = i * w
                    val x1 = (i + 1) * w
                    // last segment dimmed
                    val c = if (i == levels.lastIndex) lineColor.copy(alpha = 0.35f) else lineColor
                    drawLine(c, Offset(x0, y), Offset(x1, y),
                        strokeWidth = stroke, cap = StrokeCap.Round)
                    // A vertical connector is drawn at the segment's left edge when the level
                    // changes. For example, levels [false, true] draw a rise at x = w, from low to
                    // high.
                    if (i > 0 && levels[i] != levels[i - 1]) {
                        val prevY = if (levels[i - 1]) high else low
                        drawLine(c, Offset(x0, prevY), Offset(x0, y),
                            strokeWidth = stroke, cap = StrokeCap.Round)
                    }
                }
            }
            Row(verticalAlignment = Alignment.Top) {
                moras.forEach { m ->
                    Text(
                        m,
                        Modifier.width(cell),
                        style = AppFont.jpBody.copy(
                            fontSize = if (m.length > 1) 11.sp else 15.sp
                        ),
                        color = textColor,
                        textAlign = TextAlign.Center,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
                Spacer(Modifier.width(cell)) // trailing empty cell
            }
        }
        Spacer(Modifier.width(6.dp))
        Column {
            Text(
                accent.toString(),
                style = AppFont.heading.copy(fontSize = 14.sp),
                color = lineColor,
            )
            Text(
                PitchAccent.label(accent, moras.size),
                style = AppFont.caption.copy(fontSize = 10.sp),
                color = AppColors.textPlaceholder,
            )
        }
    }
}

@Composable
fun PitchAccentView(wordId: Long, kana: String, modifier: Modifier = Modifier) {
    // Keyed on wordId, so switching to another word resets pitch to null and hides the diagram
    // until the new lookup finishes.
    var pitch by remember(wordId) { mutableStateOf<String?>(null) }
    LaunchedEffect(wordId) {
        // Any exception from the lookup becomes null, which leaves the diagram hidden.
        pitch = runCatching {
            AppContainer.instance.database.contentMetaDao().meta(wordId)?.pitchAccent
        }.getOrNull()
    }
    PitchAccentView(kana, pitch, modifier)
}
