/*
 * Names the four kanji reading categories and pairs each with its stored raw text.
 */
package com.pelrefen.japanese.data.db

/** Category of a kanji reading. */
enum class KanjiReadingKind(val raw: String) {
    ON("on"),
    KUN("kun"),
    SPECIAL("special"),
    WHOLE("whole");

    companion object {
        /**
         * Matches case-sensitively against each raw value and returns null when none equals the
         * input.
         */
        fun fromRaw(raw: String): KanjiReadingKind? = entries.firstOrNull { it.raw == raw }
    }
}
