/*
 * Cuts a Japanese sentence into tap units with furigana for TappableSentenceContainer. Tokens come
 * from the JDK word BreakIterator; readings come from the Kuromoji analysis of the whole sentence,
 * and the tokens that one word spans are joined into one unit, whose segments carry the reading
 * over the kanji runs only.
 */
package com.pelrefen.japanese.ui.components

import com.pelrefen.japanese.data.listen.RubySegment
import com.pelrefen.japanese.service.JapaneseChars
import com.pelrefen.japanese.service.JapaneseMorphTokenizer
import java.text.BreakIterator
import java.util.Locale

// ── Furigana layout ──

internal fun buildFuriganaLayout(tokens: List<SentenceToken>): FuriganaLayout {
    // Each token becomes one tap unit with a single segment and no reading.
    fun plain(tokens: List<SentenceToken>): FuriganaLayout =
        FuriganaLayout(
            tokens.map { FuriganaTapUnit(listOf(RubySegment.of(it.text, null)), it.text, it.start, it.isPunct) },
            false
        )

    // Joining with no separator makes this empty only when the list is empty or every token text
    // is empty.
    val surface = tokens.joinToString("") { it.text }
    if (surface.isEmpty()) return plain(tokens)

    // Reached only with at least one non-empty token text.
    return buildFuriganaLayoutWithRuby(tokens)
}

/**
 * start is the character offset of text within the sentence; isPunct marks tokens made wholly of
 * whitespace or listed punctuation, and leftover runs outside the iterator's boundaries.
 */
internal class SentenceToken(
    val text: String,
    val start: Int,
    val isPunct: Boolean,
)

internal fun tokenizeJapaneseSentence(sentence: String): List<SentenceToken> {
    val tokens = ArrayList<SentenceToken>()
    // Word boundaries come from the JDK rules for Locale.JAPANESE, so unit edges follow its
    // segmentation, not the furigana.
    val boundaries = BreakIterator.getWordInstance(Locale.JAPANESE)
    boundaries.setText(sentence)
    var pos = 0
    var start = boundaries.first()
    var end = boundaries.next()

    while (end != BreakIterator.DONE) {
        if (pos < start) {
            addSentenceToken(tokens, sentence.substring(pos, start), pos, isPunct = true)
        }
        val token = sentence.substring(start, end)
        // A token counts as punctuation only when every character is whitespace or in this set;
        // since ー is listed, a run of only long-vowel marks is punctuation while ラーメン is not.
        val isPunct = token.all { it.isWhitespace() || it in "。、！？「」『』（）()…ー〜・,.!?;:" }
        addSentenceToken(tokens, token, start, isPunct)
        pos = end
        start = end
        end = boundaries.next()
    }

    // Any text after the last boundary is kept as a punctuation token so no characters are lost.
    if (pos < sentence.length) {
        addSentenceToken(tokens, sentence.substring(pos), pos, isPunct = true)
    }

    return tokens.filterNot { it.text.isBlank() }
}

private fun addSentenceToken(
    list: MutableList<SentenceToken>,
    text: String,
    start: Int,
    isPunct: Boolean,
) {
    // Whitespace-only runs never become tokens, so token offsets can skip over gaps in the
    // sentence.
    if (text.isBlank()) return
    list.add(SentenceToken(text, start, isPunct))
}

/**
 * Ruby comes from the Kuromoji reading of each word. The sentence is rebuilt from the tokens (the
 * blank runs between them become spaces, so offsets stay those of the sentence) and analysed once,
 * so readings follow the context. A token edge that a word crosses is no unit edge, so the tokens
 * one word spans form one tap unit: tokens 食 and べる under the word 食べる give one unit 食べる
 * with cells 食(た) and べる.
 */
private fun buildFuriganaLayoutWithRuby(tokens: List<SentenceToken>): FuriganaLayout {
    val chars = CharArray(tokens.maxOf { it.start + it.text.length }) { ' ' }
    tokens.forEach { it.text.toCharArray(chars, it.start) }
    val text = String(chars)
    val words = JapaneseMorphTokenizer.analyze(text).filter { it.surface.isNotBlank() }
    // Offsets that lie strictly inside some word.
    val inside = words.flatMap { (it.range.first + 1)..it.range.last }.toSet()

    val groups = ArrayList<MutableList<SentenceToken>>()
    for (tok in tokens) {
        if (groups.isNotEmpty() && tok.start in inside) groups.last() += tok else groups += mutableListOf(tok)
    }
    val units = groups.map { group ->
        val start = group.first().start
        val end = group.last().let { it.start + it.text.length }
        val cells = ArrayList<RubySegment>()
        var pos = start
        for (word in words.filter { it.range.first >= start && it.range.last < end }) {
            if (word.range.first > pos) text.substring(pos, word.range.first).trim().takeIf { it.isNotEmpty() }?.let { cells += RubySegment.of(it, null) }
            cells += rubySegments(word.surface, word.reading)
            pos = word.range.last + 1
        }
        if (pos < end) text.substring(pos, end).trim().takeIf { it.isNotEmpty() }?.let { cells += RubySegment.of(it, null) }
        FuriganaTapUnit(cells, group.joinToString("") { it.text }, start, group.all { it.isPunct })
    }
    return FuriganaLayout(units, units.any { it.hasRuby })
}

/**
 * Splits a word's reading over its written form: kana runs stay bare and each run of kanji (or
 * other non-kana) takes the matching part of the reading, so 食べる/たべる gives 食(た) べる and
 * 取り出す/とりだす gives 取(と) り 出(だ) す. A word without kanji or reading stays one bare segment;
 * a reading that does not fit the word's kana goes over the whole word.
 */
private fun rubySegments(surface: String, reading: String?): List<RubySegment> {
    if (reading.isNullOrEmpty() || surface.none(JapaneseChars::isKanji)) return listOf(RubySegment.of(surface, null))
    val runs = ArrayList<String>()
    surface.forEachIndexed { i, c ->
        if (i > 0 && JapaneseChars.isKana(c) == JapaneseChars.isKana(surface[i - 1])) runs[runs.lastIndex] += c
        else runs += c.toString()
    }
    val pattern = runs.joinToString("") { run ->
        if (JapaneseChars.isKana(run[0])) Regex.escape(JapaneseMorphTokenizer.katakanaToHiragana(run)) else "(.+?)"
    }
    val match = Regex(pattern).matchEntire(reading) ?: return listOf(RubySegment.of(surface, reading))
    var group = 1
    return runs.map { run ->
        if (JapaneseChars.isKana(run[0])) RubySegment.of(run, null) else RubySegment.of(run, match.groupValues[group++])
    }
}

/** Tappable units of a furigana text and whether any of them carries a reading. */
internal data class FuriganaLayout(val units: List<FuriganaTapUnit>, val hasRuby: Boolean)
