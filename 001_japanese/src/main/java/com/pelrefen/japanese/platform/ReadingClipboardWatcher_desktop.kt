package com.pelrefen.japanese.platform

/** 桌面端支持轮询粘贴板, [ReadingClipboardWatcher] 是 AWT 实现. */
val supportsClipboardWatch: Boolean = true
