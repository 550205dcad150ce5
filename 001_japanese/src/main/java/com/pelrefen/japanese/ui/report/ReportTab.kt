/*
 * The three tabs of the report page, each with its display label.
 */
package com.pelrefen.japanese.ui.report

/** 「报错 / 提建议」页的三个 Tab。 */
enum class ReportTab(val label: String) {
    MINE("我的报告"),
    NEW("报问题 · 提建议"),
    BOARD("找错榜"),
}
