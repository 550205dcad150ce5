/*
 * Holds one analysed token with its surface text, reading, lemma, part of speech, flags and
 * character range.
 */
package com.pelrefen.japanese.service

data class MorphToken(
    val surface: String,
    val reading: String?,
    val lemma: String,
    val pos: MorphPOS,
    val posDetail: String,
    val isProperNoun: Boolean,
    val isKnownWord: Boolean,
    val range: IntRange
) {
    /**
     * Both flags are derived from pos on each access, so they always agree with it.
     */
    val isNumber: Boolean get() = pos == MorphPOS.NUMBER
    val isSymbol: Boolean get() = pos == MorphPOS.SYMBOL
}
