/*
 * Top-level suspend helper with no return value, so callers cannot tell whether the answer was
 * recorded or skipped.
 */
package com.pelrefen.japanese.data.exam

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.service.SessionRecorder

/**
 * 把一次语法点答题结果交给 [SessionRecorder] 记录。
 * AppContainer 未初始化时静默跳过。
 */
suspend fun recordGrammarAnswerIfReady(id: Long, isNew: Boolean) {
    if (!AppContainer.isInitialized) return
    AppContainer.instance.sessionRecorder.recordGrammarAnswer(id, isNew)
}
