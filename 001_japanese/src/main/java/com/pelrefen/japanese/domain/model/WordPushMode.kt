/*
 * Lists the word push modes with their stored raw strings, display name, subtitle and icon name,
 * and maps a stored string back to a mode.
 */
package com.pelrefen.japanese.domain.model

enum class WordPushMode(
    val rawValue: String,
    val displayName: String,
    val subtitle: String,
    val iconName: String,
) {
    REVIEW("review", "待复习", "推送到期需要复习的单词", "arrow.counterclockwise"),
    NEW("new", "新词预习", "推送还没学过的新词", "sparkles"),
    MIXED("mixed", "混合模式", "优先复习，不足时补充新词", "shuffle");

    companion object {
        /**
         * A null or unmatched string falls back to MIXED.
         */
        fun fromRawValue(raw: String?): WordPushMode =
            entries.firstOrNull { it.rawValue == raw } ?: MIXED
    }
}
