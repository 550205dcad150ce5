/*
 * Word sources, each pairing a display label with an emoji icon.
 */
package com.pelrefen.japanese.ui.social

enum class WordSource(val label: String, val icon: String) {
    CURRENT_LEVEL("当前等级", "📚"),
    FAVORITES("收藏词汇", "❤️"),
    MISTAKES("错词本", "✏️"),
    ALL_LEARNED("已学词汇", "✅")
}
