/*
 * Fixed correction-report categories, each pairing the raw value sent in a report with its display
 * text.
 */
package com.pelrefen.japanese.data.exam

/**
 * 题库纠错的问题种类。
 * [raw] 为上报时提交的值，[label] 为界面显示文字。
 */
enum class QbankReportKind(
    val raw: String,
    val label: String
) {
    ANSWER("answer", "答案不对"),
    STEM("stem", "题干有错字"),
    OPTIONS("options", "选项有错字"),
    EXPLANATION("explanation", "解析不对"),
    MEDIA("media", "音频/图片"),
    OTHER("other", "其他");
}
