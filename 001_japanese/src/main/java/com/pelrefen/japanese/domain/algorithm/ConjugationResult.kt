/*
 * Holds one computed conjugation with its explanation.
 */
package com.pelrefen.japanese.domain.algorithm

data class ConjugationResult(
    val form: ConjugationForm,
    val kana: String,
    val kanji: String?,
    val meaningZh: String,
    val ruleExplanation: String
) {
    /**
     * Kanji "食べる" with kana "たべる" yields "たべる"; null or identical kanji yields null.
     */
    val readingIfDistinct: String? get() = if (kanji == kana || kanji == null) null else kana
}
