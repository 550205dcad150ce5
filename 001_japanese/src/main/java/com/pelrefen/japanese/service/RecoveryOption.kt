/*
 * Recovery plans, each with a stored key, a display title and a length in days.
 */
package com.pelrefen.japanese.service

enum class RecoveryOption(
    val rawValue: String,
    val title: String,
    val days: Int
) {
    TODAY_TEN_MINUTES("today10", "今天 10 分钟", 1),
    THREE_DAYS("3d", "3 天恢复", 3),
    SEVEN_DAYS("7d", "7 天轻松恢复", 7);

    companion object {
        /**
         * Null or unknown keys give null.
         */
        fun fromRaw(raw: String?): RecoveryOption? =
            entries.firstOrNull { it.rawValue == raw }
    }
}
