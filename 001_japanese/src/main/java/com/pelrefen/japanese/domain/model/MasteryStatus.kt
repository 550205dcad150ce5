/*
 * Defines the word mastery states, each with a display label and a UI color, and parses the stored
 * lowercase strings back into the enum.
 */
package com.pelrefen.japanese.domain.model

/**
 * 词汇掌握状态枚举
 */
enum class MasteryStatus(val displayName: String, val color: androidx.compose.ui.graphics.Color) {
    NEW("未学", androidx.compose.ui.graphics.Color.Gray),
    LEARNING("学习中", androidx.compose.ui.graphics.Color(0xFF3B82F6)),
    FUZZY("模糊", androidx.compose.ui.graphics.Color(0xFFF59E0B)),
    MASTERED("已掌握", androidx.compose.ui.graphics.Color(0xFF34D399)),
    EXPERT("精通", androidx.compose.ui.graphics.Color(0xFF3B5BDB)),
    SUSPECTED_KNOWN("疑似已掌握", androidx.compose.ui.graphics.Color(0xFF6EE7B7));

    companion object {
        /**
         * Matching is exact and case-sensitive, so "Mastered", an empty string or any unknown
         * value falls back to NEW instead of failing.
         */
        fun fromString(status: String): MasteryStatus {
            return when (status) {
                "new" -> NEW
                "learning" -> LEARNING
                "fuzzy" -> FUZZY
                "mastered" -> MASTERED
                "expert" -> EXPERT
                "suspected_known" -> SUSPECTED_KNOWN
                else -> NEW
            }
        }
    }
}
