/*
 * Holds a user's correction for one token and cuts the sentence context around it. contexts first
 * finds where the token starts in the text, then takes up to CONTEXT_LENGTH characters on each
 * side.
 */
package com.pelrefen.japanese.data.report

/**
 * 内容报错：用户对某个 token 的读音/释义提出的更正。
 *
 * [claimed]：用户认为正确的内容。
 */
data class ContentReportClaim(
    val claimedKind: String,
    val claimed: String,
    val tokenSurface: String,
    val tokenReading: String,
    /** 目标句左侧上下文（token 之前最多 8 字） */
    val leftContext: String = "",
    /** 右侧上下文（token 之后最多 8 字） */
    val rightContext: String = "",
) {
    companion object {
        /** text 是否非空且全为平假名（含长音符与重复符）。 */
        fun isPlainHiragana(text: String): Boolean = text.isNotEmpty() &&
            text.all { ch -> ch in 'ぁ'..'ゖ' || ch == 'ー' || ch in "ゝゞ" }

        /**
         * 从目标句里切出 token 左右上下文，各最多 [CONTEXT_LENGTH] 字。
         *
         * tokens 拼接后与 text 一致时按 token 边界定位；否则退回到 indexOf 兜底。
         */
        fun contexts(text: String, tokens: List<ContentReportTarget.Token>, index: Int): Pair<String, String> {
            // An index outside tokens gives two empty contexts.
            val token = tokens.getOrNull(index) ?: return "" to ""
            // If the token surfaces join to exactly text, the start is the total length of the
            // earlier tokens, e.g. 私, は, 猫 with index 2 gives start 2.
            val tokenStart = if (tokens.joinToString("") { it.surface } == text) {
                tokens.take(index).sumOf { it.surface.length }
            } else {
                // Otherwise the first match is used, so a repeated surface maps to its earliest
                // place; no match gives empty contexts.
                text.indexOf(token.surface).takeIf { it >= 0 } ?: return "" to ""
            }
            // With start 3, left is the first three characters.
            val left = text.substring((tokenStart - CONTEXT_LENGTH).coerceAtLeast(0), tokenStart.coerceAtMost(text.length))
            val tokenEnd = (tokenStart + token.surface.length).coerceAtMost(text.length)
            val right = text.substring(tokenEnd, (tokenEnd + CONTEXT_LENGTH).coerceAtMost(text.length))
            return left to right
        }

        const val CONTEXT_LENGTH = 8
    }
}
