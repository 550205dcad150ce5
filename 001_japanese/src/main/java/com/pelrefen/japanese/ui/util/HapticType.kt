/*
 * Lists the kinds of haptic feedback a caller can request.
 */
package com.pelrefen.japanese.ui.util

enum class HapticType {
    /** 普通按钮点击 */
    SELECTION,
    /** 轻微反馈 */
    LIGHT,
    /** 中等反馈 */
    MEDIUM,
    /** 答对/成功 */
    SUCCESS,
    /** 答错/错误 */
    ERROR,
}
