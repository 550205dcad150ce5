/*
 * Lets a composable's drawing be captured as an image, and fills the transparent pixels of a
 * bitmap with opaque colours. rememberCaptureController holds one graphics layer. captureTarget
 * records the content into that layer on every draw. fillTransparentCorners reads all pixels,
 * probes each corner along its diagonal for a colour, and paints each transparent pixel with the
 * colour of its quadrant.
 */
package com.pelrefen.japanese.ui.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import com.pelrefen.japanese.platform.imageBitmapFromArgb

@Composable
fun rememberCaptureController(): CaptureController {
    val layer = rememberGraphicsLayer()
    // Keyed on the layer, so the controller is rebuilt only when a different layer is returned.
    return remember(layer) { CaptureController(layer) }
}

fun Modifier.captureTarget(controller: CaptureController): Modifier =
    drawWithContent {
        controller.layer.record { this@drawWithContent.drawContent() }
        // Recording alone paints nothing, so the layer is drawn back to keep the content visible
        // on screen.
        drawIntoCanvas {
            drawLayer(controller.layer)
        }
    }

/**
 * ushr moves the alpha byte down with zero fill, so 0xFF compares correctly despite the sign bit.
 */
private fun isOpaque(px: IntArray, i: Int): Boolean = (px[i] ushr 24) == 0xFF

private fun probeCorner(
    w: Int,
    h: Int,
    px: IntArray,
    x0: Int,
    y0: Int,
    dx: Int,
    dy: Int,
): Int {
    var x = x0
    var y = y0
    // Takes at most min(w, h) steps. From (3,0) on a 4×2 image, stepping (-1,+1) checks (3,0) and
    // (2,1), then leaves the bounds and returns 0.
    repeat(minOf(w, h)) {
        val i = y * w + x
        if (isOpaque(px, i)) return px[i]
        x += dx
        y += dy
        if (x !in 0 until w || y !in 0 until h) return 0
    }
    return 0
}

/** 把透明像素补成其所在象限的角点沿对角线探到的首个不透明色；图像全不透明时原样返回。 */
fun fillTransparentCorners(src: ImageBitmap): ImageBitmap {
    val w = src.width
    val h = src.height
    if (w == 0 || h == 0) return src
    val px = IntArray(w * h)
    src.readPixels(px, 0, 0, w, h)
    if (px.none { (it ushr 24) != 0xFF }) return src

    val tl = probeCorner(w, h, px, 0, 0, +1, +1)
    val tr = probeCorner(w, h, px, w - 1, 0, -1, +1)
    val bl = probeCorner(w, h, px, 0, h - 1, +1, -1)
    val br = probeCorner(w, h, px, w - 1, h - 1, -1, -1)
    val fallback =
        listOf(tl, tr, bl, br).firstOrNull { (it ushr 24) == 0xFF } ?: 0xFF000000.toInt()
    val out = px.copyOf()
    for (y in 0 until h) {
        for (x in 0 until w) {
            val i = y * w + x
            if (isOpaque(px, i)) continue
            // For w=5 and h=4, pixels with x<2 and y<2 use tl. The middle column x=2 falls to the
            // right-hand side.
            val c = when {
                y < h / 2 && x < w / 2 -> tl
                y < h / 2 -> tr
                x < w / 2 -> bl
                else -> br
            }
            // A failed probe returns 0, whose alpha is 0, so the fallback takes its place.
            val safe = if ((c ushr 24) == 0xFF) c else fallback
            out[i] = safe
        }
    }
    return imageBitmapFromArgb(out, w, h)
}
