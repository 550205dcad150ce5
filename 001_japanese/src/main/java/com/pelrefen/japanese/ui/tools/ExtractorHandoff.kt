/*
 * Holds at most one text between a put from one screen and a later take from another.
 */
package com.pelrefen.japanese.ui.tools

/**
 * 一次性的"待提取文本"传递槽 / one-shot "pending extract text" handle-off.
 *
 * 单槽 / single slot: a new hand-off always overwrites the previous one, and
 * reading it clears the slot, so the same text is handed out at most once.
 */
object ExtractorHandoff {

    /**
     * Volatile so that a put made on one thread is seen by a take on another thread.
     */
    @Volatile
    private var pending: String? = null

    /** 暂存一段待提取的整篇文本 / stash the whole text awaiting analysis. */
    fun put(text: String) {
        pending = text
    }

    /**
     * 取走并清空待提取文本；若无待提取文本或文本为空白则返回 null。
     * Returns and clears the pending text, or null when none is pending or it is blank.
     */
    fun take(): String? = pending.also { pending = null }?.takeIf { it.isNotBlank() }
}
