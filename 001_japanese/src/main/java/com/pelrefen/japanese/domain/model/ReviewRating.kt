/*
 * Defines the four self-grades a learner can give, each carrying a quality score, label, icon,
 * interval hint text and three ARGB colours for its button.
 */
package com.pelrefen.japanese.domain.model

import androidx.compose.ui.graphics.Color

enum class ReviewRating(
    val quality: Int,
    val label: String,
    val icon: String,
    val nextIntervalHint: String,
    val textColor: Color,
    val bgColor: Color,
    val borderColor: Color,
) {
    AGAIN(0, "不认识", "❌", "明天", Color(0xFF991B1B), Color(0xFFFEF2F2), Color(0xFFFCA5A5)),
    VAGUE(1, "陌生", "🤔", "明天", Color(0xFF78350F), Color(0xFFFFFBEB), Color(0xFFFCD34D)),
    FAMILIAR(4, "熟悉", "✅", "3天", Color(0xFF14532D), Color(0xFFF0FDF4), Color(0xFF86EFAC)),
    EASY(5, "掌握", "⚡", "16天", Color(0xFF3B0764), Color(0xFFF5F3FF), Color(0xFFC4B5FD)),
    ;

    companion object {
        /**
         * The old names stay as getters that return the current constants, so existing callers
         * still compile, with a deprecation warning.
         */
        @Deprecated("Use VAGUE to match iOS ReviewRating.vague.")
        val HARD: ReviewRating get() = VAGUE

        @Deprecated("Use FAMILIAR to match iOS ReviewRating.familiar.")
        val GOOD: ReviewRating get() = FAMILIAR
    }
}
