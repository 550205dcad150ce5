/*
 * Pairs each feedback category's Chinese display label with the value sent to the API.
 */
package com.pelrefen.japanese.ui.feedback

/** 反馈类型 */
internal enum class FeedbackType(val label: String, val apiValue: String) {
    SUGGESTION("功能建议", "feature"),
    BUG("问题反馈", "bug"),
    CONTENT("内容纠错", "content"),
    OTHER("其他", "other")
}
