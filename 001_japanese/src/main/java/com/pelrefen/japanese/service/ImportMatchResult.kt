/*
 * Holds the matcher's output: entries paired with found words, entries with no word, and a skip
 * count. Both counts come from the list sizes.
 */
package com.pelrefen.japanese.service

import com.pelrefen.japanese.data.db.entity.Word

/**
 * 导入词条的匹配结果。
 */
data class ImportMatchResult(
    /** 词表已匹配的 (输入项, Word)。 */
    val matched: List<Pair<ImportEntry, Word>>,
    /** 所有词库均未命中,可自建。 */
    val unmatched: List<ImportEntry>,
    /** 重复或无效行跳过数。 */
    val skipped: Int
) {
    val matchedCount: Int get() = matched.size
    val customCount: Int get() = unmatched.size
}
