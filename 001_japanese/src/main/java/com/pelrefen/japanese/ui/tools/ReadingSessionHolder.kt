/*
 * Process-wide holder of the current article classification, shared across screens.
 */
package com.pelrefen.japanese.ui.tools

import com.pelrefen.japanese.service.ArticleClassification
import kotlinx.coroutines.flow.MutableStateFlow

// ── Reading session state ─────────────────────────────────────────────────────
// 跨页面共享的阅读会话状态。

object ReadingSessionHolder {
    /**
     * Starts as null until a classification is set, and collectors receive the latest value.
     */
    val current = MutableStateFlow<ArticleClassification?>(null)
}
