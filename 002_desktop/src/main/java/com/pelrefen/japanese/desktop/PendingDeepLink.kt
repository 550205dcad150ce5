/*
 * Keeps the latest deep link process-wide; installHandlers feeds launch arguments and macOS
 * OpenURI events through offer's filter.
 */
package com.pelrefen.japanese.desktop

import com.pelrefen.japanese.platform.AppLog
import com.pelrefen.japanese.platform.PlatformContext

import java.awt.Desktop
import java.net.URI

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * 进程级暂存冷启 argv 与 OpenURI 事件带来的深链，供界面读取。
 */
object PendingDeepLink {
    /**
     * Null means nothing pending; each accepted offer overwrites the previous value.
     */
    val uri = MutableStateFlow<URI?>(null)

    fun offer(raw: String?) {
        // Input is trimmed and must start with one of two prefixes; it is dropped silently if URI
        // parsing throws.
        raw?.trim()?.takeIf {
            it.startsWith("pelrefen://") || it.startsWith("https://app-links.example/")
        }?.let { runCatching { URI(it) }.getOrNull() }?.let { uri.value = it }
    }

    fun installHandlers(args: Array<String>) {
        // Arguments are offered in order, so the last matching one wins.
        args.forEach(::offer)
        if (PlatformContext.isMac && Desktop.isDesktopSupported()) {
            runCatching {
                val desktop = Desktop.getDesktop()
                if (desktop.isSupported(Desktop.Action.APP_OPEN_URI)) {
                    desktop.setOpenURIHandler { offer(it.uri.toString()) }
                }
            }.onFailure { AppLog.w("DeepLink", "OpenURI handler: ${it.message}") }
        }
    }
}
