/*
 * Editorial covers that replace a listening book's remote cover. Each entry names a classpath
 * image; editorialPainter decodes it once per process and caches the painter by entry, and a
 * missing or undecodable image gives null so the caller falls back to the remote cover.
 */
package com.pelrefen.japanese.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import java.util.concurrent.ConcurrentHashMap

/** 编辑推荐封面。 */
enum class EditorialArtwork(val resource: String) {
    YUYU("editorial_yuyu.png"),
    BITE_SIZE("editorial_bite_size.png"),
    EASY_NEWS("editorial_easy_news.png"),
    RADIO("editorial_radio.png"),
}

private val editorialCache = ConcurrentHashMap<EditorialArtwork, Painter>()

private fun loadEditorial(artwork: EditorialArtwork): Painter? {
    editorialCache[artwork]?.let { return it }
    val painter = runCatching {
        Thread.currentThread().contextClassLoader
            ?.getResourceAsStream(artwork.resource)
            ?.use { it.readBytes() }
            ?.let(::decodeImageBitmap)
            ?.let { BitmapPainter(it, filterQuality = FilterQuality.High) }
    }.getOrNull() ?: return null
    return editorialCache.putIfAbsent(artwork, painter) ?: painter
}

@Composable
fun editorialPainter(artwork: EditorialArtwork): Painter? = remember(artwork) { loadEditorial(artwork) }
