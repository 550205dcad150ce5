/*
 * Checks the furigana layout built from tokenizeJapaneseSentence: which units it forms, where each
 * unit starts in the sentence, which units are punctuation, and which cells get a reading. The
 * shown helper flattens each unit to its text with readings in brackets, so one string per unit
 * shows both the segmentation and where the ruby goes.
 */
package com.pelrefen.japanese.ui.components

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class FuriganaLayoutTest {

    /** Each unit as the sentence widget draws it: text, then its cells with the reading in brackets. */
    private fun shown(sentence: String): List<String> =
        buildFuriganaLayout(tokenizeJapaneseSentence(sentence)).units.map { unit ->
            unit.segments.joinToString("") { seg -> seg.base + (seg.ruby?.let { "[$it]" } ?: "") }
        }

    @Test
    fun readingsSitOverKanjiOnly() {
        assertEquals(
            listOf("私[わたし]", "は", "日本語[にほんご]", "を", "勉強[べんきょう]", "します", "。"),
            shown("私は日本語を勉強します。"),
        )
    }

    @Test
    fun okuriganaStaysBareAndOneWordIsOneUnit() {
        // BreakIterator cuts 食 | べました; the word 食べ spans that edge, so the two form one unit.
        val layout = buildFuriganaLayout(tokenizeJapaneseSentence("昨日、友達と寿司を食べました。"))
        assertEquals(listOf("昨日", "、", "友達", "と", "寿司", "を", "食べました", "。"), layout.units.map { it.text })
        // Starts are offsets into the original string: 、 sits at 2, 食べました starts at 9 after the
        // nine characters 昨日、友達と寿司を, and 。 sits at 14.
        assertEquals(listOf(0, 2, 3, 5, 6, 8, 9, 14), layout.units.map { it.start })
        assertEquals("食[た]べました", shown("昨日、友達と寿司を食べました。")[6])
        assertEquals(listOf(false, true, false, false, false, false, false, true), layout.units.map { it.isPunct })
        assertTrue(layout.hasRuby)
    }

    @Test
    fun kanaBetweenKanjiRunsSplitsTheReading() {
        // Two kanji runs separated by kana each get their own share of the reading, and り stays
        // bare between 取[と] and 出[だ].
        assertEquals(listOf("取[と]り出[だ]す"), shown("取り出す"))
        assertEquals("住[す]んでいる", shown("彼は東京に住んでいる").last())
    }

    @Test
    fun kanaOnlySentenceHasNoRuby() {
        val layout = buildFuriganaLayout(tokenizeJapaneseSentence("ありがとう、ラーメン！"))
        assertFalse(layout.hasRuby)
        assertEquals("ありがとう、ラーメン！", layout.units.joinToString("") { it.text })
    }

    @Test
    fun blanksAreSkippedButOffsetsKept() {
        val layout = buildFuriganaLayout(tokenizeJapaneseSentence("今日は いい天気"))
        assertEquals(listOf("今日", "は", "いい", "天気"), layout.units.map { it.text })
        // The space at index 3 gets no unit, yet いい still starts at 4, so offsets stay aligned
        // with the input string.
        assertEquals(listOf(0, 2, 4, 6), layout.units.map { it.start })
        assertEquals(listOf("今日[きょう]", "は", "いい", "天気[てんき]"), shown("今日は いい天気"))
    }
}
