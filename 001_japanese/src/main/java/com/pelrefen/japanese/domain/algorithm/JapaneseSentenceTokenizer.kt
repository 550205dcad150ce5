/*
 * Splits Japanese text into word tokens with the JDK word BreakIterator, drops blank and
 * punctuation-only segments, then joins short hiragana runs onto a preceding token that ends in
 * kanji. That token list feeds two exercise builders: a fill-in-the-blank question that masks a
 * target word, and a word-order puzzle that shuffles the tokens against the kept correct order.
 */
package com.pelrefen.japanese.domain.algorithm

import java.text.BreakIterator
import java.util.Locale
import kotlin.random.Random

object JapaneseSentenceTokenizer {

    /**
     * Hiragana tokens listed here are never merged onto a preceding kanji token, so particles stay
     * separate tokens.
     */
    private val standaloneParticles = setOf(
        "が", "を", "に", "で", "と", "へ", "の", "は", "も", "か",
        "から", "まで", "だけ", "でも", "けど"
    )

    fun tokenize(text: String): List<String> {
        val iterator = BreakIterator.getWordInstance(Locale.JAPANESE)
        iterator.setText(text)

        val result = mutableListOf<String>()
        // Each pair of consecutive boundaries delimits one segment; the loop ends when next()
        // returns DONE.
        var start = iterator.first()
        var end = iterator.next()

        while (end != BreakIterator.DONE) {
            val segment = text.substring(start, end)
            // Segments made only of whitespace or the listed punctuation are dropped, so neither
            // exercise ever contains punctuation tokens.
            if (segment.isNotBlank() && !segment.isDisplaySeparator()) {
                result.add(segment)
            }
            start = end
            end = iterator.next()
        }

        return mergeKanaVerbSuffixes(result)
    }

    fun createFillBlank(sentence: String, targetWord: String): FillBlankQuestion? {
        if (sentence.isBlank() || targetWord.isBlank()) return null
        // Only the first occurrence is masked, so a word appearing twice leaves its second copy
        // visible.
        if (sentence.contains(targetWord)) {
            return FillBlankQuestion(
                displaySentence = sentence.replaceFirst(targetWord, "＿＿＿"),
                answer = targetWord
            )
        }

        val tokens = tokenize(sentence)
        if (targetWord !in tokens) return null

        return FillBlankQuestion(
            displaySentence = sentence.replace(targetWord, "＿＿＿"),
            answer = targetWord
        )
    }

    fun createPuzzle(sentence: String, random: Random = Random.Default): SentencePuzzle {
        val correctOrder = tokenize(sentence)
        // Zero or one token cannot be reordered, so it is returned as-is for both lists.
        if (correctOrder.size < 2) {
            return SentencePuzzle(shuffledTokens = correctOrder, correctOrder = correctOrder)
        }

        // 最多洗牌 10 次，尽量避免与正确顺序相同
        val shuffled = correctOrder.toMutableList()
        repeat(10) {
            shuffled.shuffle(random)
            if (shuffled != correctOrder) {
                return SentencePuzzle(shuffledTokens = shuffled.toList(), correctOrder = correctOrder)
            }
        }

        // Reached only when all ten shuffles equal the correct order, as with ["あ", "あ"]. In that
        // case the returned puzzle is already solved.
        return SentencePuzzle(shuffledTokens = shuffled.toList(), correctOrder = correctOrder)
    }

    private fun String.isDisplaySeparator(): Boolean {
        return all { char -> char.isWhitespace() || char in "。、，,.!?！？「」『』（）()[]【】〈〉《》；;：:" }
    }

    /** 修正 BreakIterator 在日语动词连用形处的误切：漢字 + 平仮名片（≤3 字、非独立助词）合并为一个词元。 */
    private fun mergeKanaVerbSuffixes(tokens: List<String>): List<String> {
        val merged = mutableListOf<String>()
        for (token in tokens) {
            val last = merged.lastOrNull()
            // Example: ["読", "んだ", "本", "を"] becomes ["読んだ", "本", "を"]. Here "んだ" follows kanji,
            // is hiragana and has at most 3 characters, while "を" is a standalone particle.
            if (
                last != null &&
                last.lastOrNull()?.let { isKanji(it) } == true &&
                token.isHiraganaOnly() &&
                token.length <= 3 &&
                token !in standaloneParticles
            ) {
                // Replaces rather than appends, so a merged token can absorb a further run only if
                // it still ends in kanji.
                merged[merged.lastIndex] = last + token
            } else {
                merged.add(token)
            }
        }
        return merged
    }

    private fun String.isHiraganaOnly(): Boolean {
        // The range is the Unicode Hiragana block; katakana, kanji or mixed strings return false.
        return isNotEmpty() && all { it in '\u3040'..'\u309f' }
    }

    private fun isKanji(char: Char): Boolean {
        // Covers the CJK Unified Ideographs block and Extension A.
        return char in '一'..'鿿' || char in '㐀'..'䶿'
    }
}
