/*
 * Joins two relation sides; for PAIR only, readingChange is computed once at construction from
 * each kana's tail after their shared prefix.
 */
package com.pelrefen.japanese.service

data class RelationRow(
    val kind: RelationKind,
    val left: RelationSide,
    val right: RelationSide,
    val level: String,
) {
    /** pair 只显示去掉共享前缀后的读音变化；无法得出两侧前后缀则写"其他读音变化"。 */
    val readingChange: String = if (kind == RelationKind.PAIR) {
        val leftKana = left.kana
        val rightKana = right.kana
        val prefix = leftKana.commonPrefixWith(rightKana)
        val fromTail = leftKana.removePrefix(prefix)
        val toTail = rightKana.removePrefix(prefix)
        // E.g. たおれる and たおす give 〜れる → 〜す; no shared prefix or an empty tail falls back.
        if (prefix.isNotEmpty() && fromTail.isNotEmpty() && toTail.isNotEmpty()) {
            "〜${fromTail} → 〜$toTail"
        } else {
            "其他读音变化"
        }
    } else ""
}
