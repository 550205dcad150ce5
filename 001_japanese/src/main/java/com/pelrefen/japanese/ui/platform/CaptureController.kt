/*
 * Wraps one graphics layer so callers can turn what it recorded into a bitmap, either by
 * suspending or through a callback launched in a given coroutine scope.
 */
package com.pelrefen.japanese.ui.platform

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.layer.GraphicsLayer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 一个轻量句柄：持有单一 [GraphicsLayer]，用于把其内容截取为位图。
 */
class CaptureController internal constructor(
    internal val layer: GraphicsLayer,
) {
    /** 先 [GraphicsLayer.toImageBitmap]，再做透明角兜底。 */
    suspend fun capture(): ImageBitmap = fillTransparentCorners(layer.toImageBitmap())

    /** 非 suspend 版本：失败或尺寸为空时回调 null。 */
    fun captureThen(scope: CoroutineScope, onResult: (ImageBitmap?) -> Unit) {
        scope.launch {
            // Any exception thrown by capture becomes null, and a zero-sized bitmap is also
            // reported as null.
            val bmp = runCatching { capture() }.getOrNull()
            onResult(bmp?.takeIf { it.width > 0 && it.height > 0 })
        }
    }
}
