/*
 * Lists the kinds of mistake a learner can make, each tied to a stored string. fromRaw maps a
 * string back to its kind, and isDiagnostic marks four of the kinds.
 */
package com.pelrefen.japanese.domain.model

enum class ErrorType(val rawValue: String) {
    FORGOT("forgot"),
    READING("reading"),
    LONG_VOWEL("long_vowel"),
    KANJI_CONFUSION("kanji_confusion"),
    SYNONYM_CONFUSION("synonym_confusion"),
    CHINESE_TRANSFER("chinese_transfer"),
    CONJUGATION("conjugation"),
    SPELLING("spelling"),
    LISTENING("listening"),
    COLLOCATION("collocation");

    val isDiagnostic: Boolean
        get() = this == CHINESE_TRANSFER || this == SYNONYM_CONFUSION || this == KANJI_CONFUSION || this == READING

    companion object {
        /**
         * Returns null for a null or unmatched string, since no rawValue equals it.
         */
        fun fromRaw(raw: String?): ErrorType? = entries.firstOrNull { it.rawValue == raw }
    }
}
