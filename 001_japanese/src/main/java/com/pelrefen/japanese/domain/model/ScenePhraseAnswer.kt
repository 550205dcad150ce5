/*
 * Checks a typed answer against a scene phrase card after bringing both sides to one comparable
 * form. normalize applies NFKC, drops whitespace and punctuation, and folds katakana to hiragana.
 * matches first compares whole answers, then falls back to a regex built from per-segment
 * alternatives.
 */
package com.pelrefen.japanese.domain.model

import java.text.Normalizer

object ScenePhraseAnswer {
    private val punctuationTypes = setOf(
        CharCategory.DASH_PUNCTUATION.value,
        CharCategory.START_PUNCTUATION.value,
        CharCategory.END_PUNCTUATION.value,
        CharCategory.CONNECTOR_PUNCTUATION.value,
        CharCategory.OTHER_PUNCTUATION.value,
        CharCategory.INITIAL_QUOTE_PUNCTUATION.value,
        CharCategory.FINAL_QUOTE_PUNCTUATION.value
    )

    /**
     * For example, "カ、" gives "か": NFKC keeps カ, the comma is dropped as punctuation, and U+30AB
     * minus 0x60 is U+304B.
     */
    fun normalize(text: String): String =
        Normalizer.normalize(text, Normalizer.Form.NFKC)
            .filterNot { character ->
                character.isWhitespace() ||
                    Character.getType(character).let(punctuationTypes::contains)
            }
            .map { character ->
                // Katakana is folded onto the matching hiragana
                if (character in '\u30A1'..'\u30F6') character - 0x60 else character
            }
            .joinToString("")

    fun matches(input: String, card: ScenePhraseCard): Boolean {
        val answer = normalize(input)
        // Blank or punctuation-only input never matches, even if a card answer also normalizes to
        // empty.
        if (answer.isEmpty()) return false

        val directAnswers = listOfNotNull(card.ja, card.answerKana)
        if (directAnswers.any { normalize(it) == answer }) return true

        val segments = card.answerSegments ?: return false
        // Segments are used only when their bases spell ja exactly.
        if (segments.joinToString("") { it.base } != card.ja) return false

        // Each segment may be written as its base form or any of its kana readings
        val pattern = segments.joinToString("") { segment ->
            (listOf(segment.base) + segment.kana)
                .map(::normalize)
                .distinct()
                .joinToString(prefix = "(?:", separator = "|", postfix = ")") { Regex.escape(it) }
        }
        return Regex(pattern).matches(answer)
    }
}
