/*
 * Counts for one finished import into a list. The total excludes skipped rows, and summaryText
 * adds the skip part only when skipped is positive.
 */
package com.pelrefen.japanese.service

/**
 * 导入完成后的结果汇总。
 */
data class ImportSummary(
    val listId: Long,
    val listName: String,
    val matched: Int,
    val custom: Int,
    val skipped: Int
) {
    val total: Int get() = matched + custom
    val summaryText: String
        get() = "匹配 $matched · 自建 $custom" + if (skipped > 0) " · 跳过 $skipped" else ""
}
