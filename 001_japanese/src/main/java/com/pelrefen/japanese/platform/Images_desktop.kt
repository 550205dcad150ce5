/*
 * Implements the image operations with Skia on desktop: each Compose bitmap is turned into a Skia
 * bitmap or image, processed, and converted back. PNG and JPEG share one private encoder, which
 * throws when Skia returns no data, while decoding catches failures and returns null.
 */
package com.pelrefen.japanese.platform

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap
import androidx.compose.ui.graphics.asSkiaBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import org.jetbrains.skia.Rect

/** 通过 Skia 把位图编码为指定格式的 ByteArray（PNG / JPEG 共用）。 */
private fun ImageBitmap.encode(format: EncodedImageFormat, quality: Int): ByteArray =
    Image.makeFromBitmap(asSkiaBitmap())
        .encodeToData(format, quality)
        ?.bytes
        ?: error("图片编码失败")

public actual fun ImageBitmap.encodeToPng(): ByteArray =
    encode(EncodedImageFormat.PNG, quality = 100)

/**
 * Out-of-range quality is clamped before encoding, for example 0 becomes 1 and 150 becomes 100.
 */
public actual fun ImageBitmap.encodeToJpeg(quality: Int): ByteArray =
    encode(EncodedImageFormat.JPEG, quality.coerceIn(1, 100))

public actual fun decodeImageBitmap(bytes: ByteArray): ImageBitmap? =
    runCatching { Image.makeFromEncoded(bytes).toComposeImageBitmap() }
        .getOrNull()

/**
 * pixels is expected to hold exactly width * height entries, one per pixel in row order.
 */
public actual fun imageBitmapFromArgb(pixels: IntArray, width: Int, height: Int): ImageBitmap {
    val bitmap = org.jetbrains.skia.Bitmap()
    bitmap.allocPixels(
        org.jetbrains.skia.ImageInfo(
            width,
            height,
            org.jetbrains.skia.ColorType.BGRA_8888,
            org.jetbrains.skia.ColorAlphaType.UNPREMUL,
        ),
    )
    // Each ARGB int becomes four bytes at offset i * 4 in B, G, R, A order to match BGRA_8888, so
    // 0x80FF0000 is written as 00 00 FF 80. With UNPREMUL the colour bytes are stored as given and
    // are not scaled by alpha.
    val bytes = ByteArray(width * height * 4)
    for (i in pixels.indices) {
        val p = pixels[i]
        val o = i * 4
        bytes[o] = (p and 0xFF).toByte() // B：最低 8 位
        bytes[o + 1] = (p shr 8 and 0xFF).toByte() // G
        bytes[o + 2] = (p shr 16 and 0xFF).toByte() // R
        bytes[o + 3] = (p shr 24 and 0xFF).toByte() // A：若原像素带 alpha 则原样保留
    }
    bitmap.installPixels(bytes)
    return bitmap.asComposeImageBitmap()
}

public actual fun ImageBitmap.scaledToFit(maxDimension: Int): ImageBitmap {
    val largest = maxOf(width, height)
    // When neither side exceeds the limit, the same instance is returned and no copy is made.
    if (largest <= maxDimension) return this
    // Example: a 4000x3000 image with maxDimension 1000 gives a ratio of min(0.25, 0.333) = 0.25,
    // which yields 1000x750. coerceAtLeast(1) keeps a very thin image from shrinking to zero
    // pixels.
    val ratio = minOf(maxDimension.toFloat() / width, maxDimension.toFloat() / height)
    val w = (width * ratio).toInt().coerceAtLeast(1)
    val h = (height * ratio).toInt().coerceAtLeast(1)
    val src = Image.makeFromBitmap(asSkiaBitmap())
    val surface =
        org.jetbrains.skia.Surface.makeRasterN32Premul(w, h)
    // Drawing with only a destination rect stretches the whole source into w by h, which performs
    // the downscale onto a premultiplied N32 surface.
    surface.canvas.drawImageRect(
        src,
        Rect.makeWH(w.toFloat(), h.toFloat())
    )
    return surface.makeImageSnapshot().toComposeImageBitmap()
}
