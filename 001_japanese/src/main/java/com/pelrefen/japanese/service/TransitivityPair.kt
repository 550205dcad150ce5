/*
 * Links an intransitive verb with its transitive partner by word ID, spelling and kana.
 */
package com.pelrefen.japanese.service

/**
 * A paired intransitive/transitive verb.
 */
data class TransitivityPair(
    val jiId: Long,    // intransitive (自動詞)
    val ji: String,
    val jiKana: String,
    val taId: Long,    // transitive (他動詞)
    val ta: String,
    val taKana: String,
) {
    /**
     * Joins the two IDs with a dash, for example 12 and 34 give "12-34".
     */
    val id: String get() = "$jiId-$taId"
    fun isIntransitive(wordId: Long): Boolean = wordId == jiId
}
