/*
 * Decodes brand_logo.png from the classpath once and shares one painter, or null, across all
 * compositions.
 */
package com.pelrefen.japanese.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter

/**
 * Failures give null, which lazy keeps, so loading is never retried.
 */
private val cached: BitmapPainter? by lazy {
    runCatching {
        Thread.currentThread()
            .contextClassLoader
            ?.getResourceAsStream("brand_logo.png")
            ?.use { it.readBytes() }
            ?.let(::decodeImageBitmap)
            ?.let(::BitmapPainter)
    }.getOrNull()
}

@Composable
actual fun brandLogoPainter(): Painter? = remember { cached }
