/*
 * Loads two decorative hero images from the classpath at most once and hands composables the
 * cached painters; a missing or undecodable image becomes null, not an error.
 */
package com.pelrefen.japanese.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter

/**
 * Desktop：通过 classloader 从 classpath 读取并解码主视觉装饰图，
 * 找不到资源或解码失败时返回 null。
 */
private fun loadPainter(name: String): Painter? = runCatching {
    // This return leaves loadPainter itself, so a missing resource yields null directly.
    val stream = Thread.currentThread().contextClassLoader.getResourceAsStream(name)
        ?: return null
    val bytes = stream.use { it.readBytes() }
    val bitmap = decodeImageBitmap(bytes) ?: return null
    BitmapPainter(bitmap, filterQuality = FilterQuality.High)
}.getOrNull()

/**
 * lazy also caches a null result, so a failed load is never retried.
 */
private val band by lazy { loadPainter("hero_band_fuji.png") }
private val corner by lazy { loadPainter("hero_corner_sakura.png") }

@Composable
actual fun heroBandPainter(): Painter? = remember { band }

@Composable
actual fun heroCornerPainter(): Painter? = remember { corner }
