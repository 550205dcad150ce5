/*
 * Shows a sheet that animates a kanji's stroke order one stroke at a time. It asks
 * KanjiStrokeStore which characters have stroke data for the given text, then parses the chosen
 * character's JSON into Compose paths. Three chained LaunchedEffects do the work: the kanji effect
 * picks the first character, the selection effect loads data and resets progress, and the playback
 * effect adds one stroke per run after a delay. The single completedStrokes counter drives the
 * canvas colours, the counter text and the dot row, so they always agree.
 */
package com.pelrefen.japanese.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.data.db.KanjiStrokeStore
import com.pelrefen.japanese.platform.LocalPlatformContext
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * order is used only to sort strokes; path stays in the data's own coordinate space and is scaled
 * at draw time.
 */
private data class StrokePath(
    val order: Int,
    val path: Path,
)

/**
 * width and height define the coordinate space of every path, and the parser keeps both at least 1
 * so the scale factors in drawStrokes never divide by zero.
 */
private data class ParsedStrokeData(
    val width: Float,
    val height: Float,
    val strokes: List<StrokePath>,
)

@Composable
fun StrokeAnimationSheet(
    kanji: String,
    onDismiss: () -> Unit,
) {
    val context = LocalPlatformContext.current
    /**
     * State keyed on kanji is recreated when the kanji changes, while completedStrokes, isPlaying
     * and speedMs survive; the selection effect resets the first two, so only the chosen speed
     * carries over.
     */
    val characters = remember(kanji) { mutableStateOf<List<Char>>(emptyList()) }
    val selected = remember(kanji) { mutableStateOf<Char?>(null) }
    val parsed = remember(kanji) { mutableStateOf<ParsedStrokeData?>(null) }
    val completedStrokes = remember { mutableIntStateOf(0) }
    val isPlaying = remember { mutableStateOf(false) }
    val speedMs = remember { mutableLongStateOf(600L) }
    /**
     * Starts true so the placeholder reads as loading until one of the two effects below clears
     * it.
     */
    val isLoading = remember(kanji) { mutableStateOf(true) }

    LaunchedEffect(kanji) {
        characters.value = KanjiStrokeStore.availableCharacters(context, kanji)
        selected.value = characters.value.firstOrNull()
        // With no characters the selection effect returns early and never clears loading, so it
        // has to be cleared here or the loading text would stay forever.
        if (selected.value == null) {
            isLoading.value = false
        }
    }

    LaunchedEffect(selected.value) {
        val character = selected.value ?: return@LaunchedEffect
        // Playback is stopped and progress zeroed before parsing, so a new character never starts
        // with the previous character's stroke count.
        isPlaying.value = false
        completedStrokes.intValue = 0
        // A null result (no data or unparsable data) leaves the placeholder showing, now with the
        // no-data text because loading is cleared next.
        parsed.value = parseStrokeData(KanjiStrokeStore.strokeData(context, character))
        isLoading.value = false
    }

    // Relaunched on every state change, so each run advances at most one stroke.
    LaunchedEffect(isPlaying.value, completedStrokes.intValue, parsed.value, speedMs.longValue) {
        val data = parsed.value ?: return@LaunchedEffect
        if (!isPlaying.value) return@LaunchedEffect
        // Pressing play when every stroke is already shown lands here and stops at once, so play
        // does nothing until reset. Example: 3 strokes at 600 ms go 0→1→2→3 over 1800 ms, and the
        // run that sees 3 ends playback.
        if (completedStrokes.intValue >= data.strokes.size) {
            isPlaying.value = false
            return@LaunchedEffect
        }
        delay(speedMs.longValue)
        // Changing speed or pausing during the delay cancels this run before the increment, so a
        // change only affects the stroke being waited on.
        completedStrokes.intValue = (completedStrokes.intValue + 1).coerceAtMost(data.strokes.size)
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppSpacing.base, vertical = AppSpacing.lg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "笔顺动画",
                style = AppFont.heading,
                color = MaterialTheme.colorScheme.onSurface,
            )
            Spacer(Modifier.weight(1f))
            IconButton(onClick = onDismiss) {
                Icon(Icons.Filled.Close, contentDescription = null)
            }
        }

        // Until data is parsed, only the kanji and a status line are shown, and return@Column
        // skips the canvas and controls, which all need data.
        val data = parsed.value
        if (data == null) {
            Spacer(Modifier.height(AppSpacing.xl))
            Text(
                text = kanji,
                style = AppFont.jpTitle,
                color = MaterialTheme.colorScheme.onSurface,
            )
            Spacer(Modifier.height(AppSpacing.md))
            Text(
                text = if (isLoading.value) "笔顺数据加载中…" else "暂无笔顺数据",
                style = AppFont.body,
                color = AppColors.textPlaceholder,
            )
            Spacer(Modifier.height(AppSpacing.xxxl))
            return@Column
        }

        // The chip row appears only when there is more than one character; tapping a chip sets
        // selected, which relaunches the selection effect and reloads that character's strokes.
        if (characters.value.size > 1) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                characters.value.forEach { character ->
                    val isSelected = selected.value == character
                    Surface(
                        modifier = Modifier
                            .size(52.dp)
                            .clickable { selected.value = character },
                        shape = RoundedCornerShape(AppRadius.xs),
                        color = if (isSelected) AppColors.primary else MaterialTheme.colorScheme.surfaceVariant,
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            Text(
                                text = character.toString(),
                                style = AppFont.jpBody.copy(fontSize = 28.sp),
                                color = if (isSelected) Color.White else MaterialTheme.colorScheme.onSurface,
                            )
                        }
                    }
                }
            }
        } else {
            Text(
                text = kanji,
                style = AppFont.jpTitle,
                color = MaterialTheme.colorScheme.onSurface,
            )
        }

        Spacer(Modifier.height(AppSpacing.lg))
        Surface(
            shape = RoundedCornerShape(AppRadius.md),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(0.5.dp, MaterialTheme.colorScheme.outline),
        ) {
            Canvas(
                modifier = Modifier
                    .size(280.dp)
                    .padding(AppSpacing.sm),
            ) {
                // Reading completedStrokes here makes the canvas redraw on every step.
                drawStrokes(data, completedStrokes.intValue)
            }
        }

        Spacer(Modifier.height(AppSpacing.md))
        // The shown number is clamped to 1..size, so at 0 completed it reads "1 / N", matching the
        // highlighted next stroke. With zero strokes it reads "0 / 0", because the upper clamp
        // runs last.
        Text(
            text = "第 ${completedStrokes.intValue.coerceAtLeast(1).coerceAtMost(data.strokes.size)} / ${data.strokes.size} 笔",
            style = AppFont.caption,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        Spacer(Modifier.height(AppSpacing.sm))
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // One dot per stroke; only completed strokes are filled, and unlike the canvas the
            // next stroke has no colour of its own.
            data.strokes.forEachIndexed { index, _ ->
                val color = when {
                    index < completedStrokes.intValue -> AppColors.primary
                    else -> MaterialTheme.colorScheme.surfaceVariant
                }
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .background(color = color, shape = CircleShape),
                )
            }
        }

        Spacer(Modifier.height(AppSpacing.lg))
        Row(
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each chip sets the delay per stroke in milliseconds, and selection is an exact
            // match, so the 600 ms default shows the middle chip as selected.
            FilterChip(selected = speedMs.longValue == 1000L, onClick = { speedMs.longValue = 1000L }, label = { Text("慢") })
            FilterChip(selected = speedMs.longValue == 600L, onClick = { speedMs.longValue = 600L }, label = { Text("中") })
            FilterChip(selected = speedMs.longValue == 300L, onClick = { speedMs.longValue = 300L }, label = { Text("快") })
        }

        Spacer(Modifier.height(AppSpacing.md))
        Row(
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.md),
            verticalAlignment = Alignment.Top,
        ) {
            Button(
                onClick = { isPlaying.value = !isPlaying.value },
                shape = RoundedCornerShape(AppRadius.full),
                colors = ButtonDefaults.buttonColors(containerColor = AppColors.primary),
            ) {
                Icon(
                    imageVector = if (isPlaying.value) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = null,
                )
                Spacer(Modifier.width(AppSpacing.xs))
                Text(text = if (isPlaying.value) "暂停" else "播放")
            }
            // Zeroing the count and stopping both relaunch the playback effect, which returns
            // early because isPlaying is false.
            OutlinedButton(
                onClick = {
                    completedStrokes.intValue = 0
                    isPlaying.value = false
                },
                shape = RoundedCornerShape(AppRadius.full),
            ) {
                Text("重置")
            }
        }

        Spacer(Modifier.height(AppSpacing.xl))
    }
}

/**
 * Blank input gives null, and any exception while reading the JSON or parsing a path is caught by
 * runCatching and also gives null, so one bad stroke drops the whole character. Width and height
 * default to 109 when absent.
 */
private fun parseStrokeData(raw: String?): ParsedStrokeData? {
    if (raw.isNullOrBlank()) return null
    return runCatching {
        val root = JSONObject(raw)
        val width = root.optDouble("width", 109.0).toFloat()
        val height = root.optDouble("height", 109.0).toFloat()
        val strokesArray = root.getJSONArray("strokes")
        val parser = PathParser()
        // Strokes are sorted by order after collection; sortedBy is stable, so duplicate orders
        // keep array order.
        val strokes = buildList {
            for (index in 0 until strokesArray.length()) {
                val item = strokesArray.getJSONObject(index)
                val pathString = item.optString("path")
                // Skipped entries still use up an index, so the default order of later strokes
                // leaves a gap, which sorting tolerates.
                if (pathString.isBlank()) continue
                val nodes = parser.parsePathString(pathString)
                add(
                    StrokePath(
                        order = item.optInt("order", index + 1),
                        path = nodes.toPath(),
                    ),
                )
            }
        }.sortedBy { it.order }

        ParsedStrokeData(
            width = width.coerceAtLeast(1f),
            height = height.coerceAtLeast(1f),
            strokes = strokes,
        )
    }.getOrNull()
}

/**
 * Strokes before completedStrokes use the primary colour, the stroke at that index gets a
 * highlight colour as the next one, and the rest are drawn in a faint grey.
 */
private fun DrawScope.drawStrokes(
    data: ParsedStrokeData,
    completedStrokes: Int,
) {
    // Both axes are scaled to the same square side. Example: a 436 px canvas with 109 by 109 data
    // gives sx = sy = 4, while 109 by 218 data would give sy = 2 and stretch the drawing
    // vertically to fill the square.
    val canvasSize = minOf(size.width, size.height)
    val sx = canvasSize / data.width
    val sy = canvasSize / data.height

    // The centre guide lines are drawn before the transform, so they are in canvas pixels and span
    // the full canvas even when it is not square.
    drawLine(
        color = Color(0xFFE5E7EB),
        start = Offset(0f, size.height / 2),
        end = Offset(size.width, size.height / 2),
        strokeWidth = 1f,
    )
    drawLine(
        color = Color(0xFFE5E7EB),
        start = Offset(size.width / 2, 0f),
        end = Offset(size.width / 2, size.height),
        strokeWidth = 1f,
    )

    withTransform({
        // Scaling about the origin maps data coordinate (0, 0) to the canvas's top-left corner,
        // matching the path data's origin.
        scale(sx, sy, pivot = Offset.Zero)
    }) {
        data.strokes.forEachIndexed { index, stroke ->
            val color = when {
                index < completedStrokes -> AppColors.primary
                index == completedStrokes -> Color(0xFFF59E0B)
                else -> Color(0xFFD1D5DB)
            }
            // The 5f width is in data units and is scaled with the path, so at a scale of 4 the
            // strokes are about 20 px wide.
            drawPath(
                path = stroke.path,
                color = color,
                style = Stroke(
                    width = 5f,
                    cap = StrokeCap.Round,
                ),
            )
        }
    }
}
