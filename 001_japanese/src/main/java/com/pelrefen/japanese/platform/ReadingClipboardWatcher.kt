/*
 * Polls the system clipboard on an IO coroutine and hands each newly seen Japanese snippet to a
 * callback. start takes a baseline and launches the loop; stop cancels it, and a later start takes
 * a fresh baseline. lastSeen is shared between start and the loop.
 */
package com.pelrefen.japanese.platform

import com.pelrefen.japanese.service.JapaneseChars
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 桌面端复制后展示 — 用 AWT Toolkit 轮询系统粘贴板 + 日文判定。
 *
 * 行为：每隔 [POLL_INTERVAL_MS] 读一次粘贴板；文本变化且去首尾空白后非空、长度不超过
 * [MAX_TEXT_LENGTH]、且 [JapaneseChars.containsJapanese] → 回调一次。不 debounce —— 每次**变化**
 * 都触发。首次启动记录当前内容为基线，不把启动前已在粘贴板的内容当成新文本。
 */
class ReadingClipboardWatcher {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null
    private var lastSeen: String? = null

    fun start(onJapaneseText: (String) -> Unit) {
        // While a loop is running, start does nothing, so a second callback passed here is
        // ignored.
        if (job?.isActive == true) return
        lastSeen = readClipboard()
        job = scope.launch {
            while (isActive) {
                delay(POLL_INTERVAL_MS)
                // A clipboard that can't be read or holds no text yields null and leaves lastSeen
                // unchanged.
                val text = readClipboard() ?: continue
                if (text == lastSeen) continue
                // lastSeen is updated before filtering, so rejected text, such as English, is not
                // checked again until the clipboard changes.
                lastSeen = text
                val trimmed = text.trim()
                if (trimmed.isEmpty()) continue
                // Length is checked after trimming, so 60 characters with surrounding spaces still
                // pass.
                if (trimmed.length > MAX_TEXT_LENGTH) continue
                if (!JapaneseChars.containsJapanese(trimmed)) continue
                // The callback runs on an IO dispatcher thread, not the UI thread.
                onJapaneseText(trimmed)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    /**
     * Any exception from AWT, such as a clipboard held by another program, becomes null.
     */
    private fun readClipboard(): String? = runCatching {
        val clipboard = Toolkit.getDefaultToolkit().systemClipboard
        if (!clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) null
        else clipboard.getData(DataFlavor.stringFlavor) as? String
    }.getOrNull()

    private companion object {
        // 轮询间隔 / 文本长度上限
        @Deprecated("用 Settings.current.readingClipboardPollMs")
        const val POLL_INTERVAL_MS = 1000L

        @Deprecated("用 Settings.current.readingClipboardMaxTextLength")
        const val MAX_TEXT_LENGTH = 60
    }
}
