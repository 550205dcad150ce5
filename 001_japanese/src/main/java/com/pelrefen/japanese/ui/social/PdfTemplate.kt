/*
 * PDF layouts; each label becomes part of the exported file name.
 */
package com.pelrefen.japanese.ui.social

enum class PdfTemplate(val label: String, val description: String) {
    COMPARISON("对照表", "日语 + 假名 + 中文释义"),
    WRITE_JAPANESE("写日语", "中文释义 → 填写日语"),
    WRITE_CHINESE("写中文", "日语 + 假名 → 填写中文")
}
