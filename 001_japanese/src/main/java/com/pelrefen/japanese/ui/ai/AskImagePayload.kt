/*
 * Compresses a picked image into JPEG bytes under a size cap, and decodes such bytes back to a
 * bitmap. prepare first bounds the longest side, then alternates lowering JPEG quality with
 * shrinking the image.
 */
package com.pelrefen.japanese.ui.ai

import androidx.compose.ui.graphics.ImageBitmap
import com.pelrefen.japanese.platform.decodeImageBitmap
import com.pelrefen.japanese.platform.encodeToJpeg
import com.pelrefen.japanese.platform.scaledToFit

object AskImagePayload {

    const val TARGET_BYTES = 300 * 1024

    /**
     * 把底图压缩：最长边 ≤1600，JPEG 字节数 ≤ TARGET_BYTES。
     * 返回 JPEG 字节；多轮缩小后仍超限时退到质量 40 兜底。
     */
    fun prepare(bitmap: ImageBitmap): ByteArray {
        var current = bitmap
        if (maxOf(current.width, current.height) > 1600) {
            current = current.scaledToFit(1600)
        }
        // Six rounds of four qualities each; a failing round scales the longest side by 0.75, e.g.
        // 1600 to 1200 to 900.
        repeat(6) {
            for (quality in listOf(85, 70, 55, 40)) {
                val bytes = current.encodeToJpeg(quality)
                if (bytes.size <= TARGET_BYTES) return bytes
            }
            // 还超限：按比例缩小最长边再试
            val longest = maxOf(current.width, current.height)
            val next = (longest * 0.75f).toInt().coerceAtLeast(1)
            current = current.scaledToFit(next)
        }
        // The result may still exceed TARGET_BYTES.
        return current.encodeToJpeg(40)
    }

    fun decode(bytes: ByteArray): ImageBitmap? = decodeImageBitmap(bytes)
}
