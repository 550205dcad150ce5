/*
 * Loads checkin_<name>.jpg photos from the classpath, turns them into painters, and caches them by
 * name for the whole process, while each composition remembers the result per name.
 */
package com.pelrefen.japanese.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import java.util.concurrent.ConcurrentHashMap

private val photoCache = ConcurrentHashMap<String, Painter>()

// Missing photos are not cached, since ConcurrentHashMap does not accept null values.
private fun loadPhoto(name: String): Painter? {
    photoCache[name]?.let { return it }
    val painter = runCatching {
        Thread.currentThread()
            .contextClassLoader
            ?.getResourceAsStream("checkin_$name.jpg")
            ?.use { it.readBytes() }
            ?.let(::decodeImageBitmap)
            ?.let(::BitmapPainter)
    }.getOrNull()
    // If two threads load the same name at once, putIfAbsent keeps the first painter and both
    // callers return it.
    return photoCache.putIfAbsent(name, painter ?: return null) ?: painter
}

@Composable
actual fun checkinPhotoPainter(name: String): Painter? =
    remember(name) { loadPhoto(name) }
