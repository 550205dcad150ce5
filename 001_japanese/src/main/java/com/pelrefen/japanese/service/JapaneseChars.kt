/*
 * Character-class tests for Japanese text: hiragana, katakana (with the long-vowel mark and the
 * half-width block) and CJK ideographs (with the iteration mark 々).
 */
package com.pelrefen.japanese.service

object JapaneseChars {
    fun isHiragana(c: Char): Boolean = c in '\u3041'..'\u309F'

    fun isKatakana(c: Char): Boolean =
        c in '\u30A1'..'\u30FF' || c in '\u31F0'..'\u31FF' || c in '\uFF66'..'\uFF9F'

    fun isKanji(c: Char): Boolean =
        c in '\u4E00'..'\u9FFF' || c in '\u3400'..'\u4DBF' || c in '\uF900'..'\uFAFF' || c == '々' || c == '〆'

    fun isKana(c: Char): Boolean = isHiragana(c) || isKatakana(c)

    /** 含有任一假名或汉字。 */
    fun containsJapanese(text: String): Boolean = text.any { isKana(it) || isKanji(it) }

    /** 非空且全部是汉字。 */
    fun isAllKanji(text: String): Boolean = text.isNotEmpty() && text.all(::isKanji)

    /** 非空且全部是片假名（含长音符 ー）。 */
    fun isAllKatakana(text: String): Boolean = text.isNotEmpty() && text.all(::isKatakana)
}
