/*
 * Defines the session presets, each with a raw string key that fromRaw maps back to its preset,
 * plus the text shown to the user.
 */
package com.pelrefen.japanese.service

/** Session presets with their display title and subtitle. */
enum class SessionPlanPreset(val rawValue: String, val title: String, val subtitle: String) {
    RECOMMENDED("recommended", "正常学习", "推荐。按每日目标来"),
    TIRED("tired", "今天很累", "只复习，不学新词"),
    AMBITIOUS("ambitious", "今天有空", "多学一些新词"),
    FIVE_MINUTES("fiveMinutes", "今天只有 5 分钟", "只做最紧急的几个");

    companion object {
        /**
         * Compares raw keys exactly, so null, unknown or differently cased input falls back to
         * RECOMMENDED.
         */
        fun fromRaw(raw: String?): SessionPlanPreset =
            SessionPlanPreset.entries.firstOrNull { it.rawValue == raw } ?: RECOMMENDED
    }
}
