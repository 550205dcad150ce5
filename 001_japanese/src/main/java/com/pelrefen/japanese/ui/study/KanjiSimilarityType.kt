/*
 * Labels how a Chinese and a Japanese character relate to each other, giving each category its own
 * display name, explanation, symbol and color.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.ui.graphics.Color

enum class KanjiSimilarityType(
    val displayName: String,
    val description: String,
    val icon: String,
    val color: Color,
) {
    SAME_FORM_SAME_MEANING(
        displayName = "同形同义",
        description = "中日汉字写法和含义完全一致",
        icon = "✓",
        color = Color(0xFF10B981)
    ),
    /**
     * Its description marks this as the category learners most easily confuse.
     */
    SAME_FORM_DIFF_MEANING(
        displayName = "同形异义",
        description = "写法相似但含义不同，容易搞混！",
        icon = "!",
        color = Color(0xFFEF4444)
    ),
    SIMPLIFIED_VARIANT(
        displayName = "简繁体变体",
        description = "中国简体字和日本汉字的繁简差异",
        icon = "↔",
        color = Color(0xFFF59E0B)
    ),
    JAPAN_ONLY(
        displayName = "日本独有",
        description = "日本独创的汉字，中文里没有",
        icon = "★",
        color = Color(0xFF8B5CF6)
    ),
}
