/*
 * Ties each challenge state to its API string, display label and color.
 */
package com.pelrefen.japanese.ui.social

import androidx.compose.ui.graphics.Color

enum class ChallengeStatus(val apiValue: String, val label: String, val color: Color) {
    PENDING("pending", "等待接受", Color(0xFFF59E0B)),
    ACCEPTED("accepted", "进行中", Color(0xFF3B82F6)),
    COMPLETED("completed", "已完成", Color(0xFF059669)),
    EXPIRED("expired", "已过期", Color(0xFF9CA3AF)),
    DECLINED("declined", "已拒绝", Color(0xFFDC2626));

    companion object {
        /**
         * Unmatched strings, such as an unknown or differently cased value, fall back to PENDING
         * instead of throwing.
         */
        fun fromApi(value: String): ChallengeStatus =
            entries.firstOrNull { it.apiValue == value } ?: PENDING
    }
}
