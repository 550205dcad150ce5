/*
 * Aligns a Japanese sentence with its kana reading to place furigana. The sentence is cut into
 * runs: kana runs must appear verbatim in the reading (katakana and hiragana compare equal),
 * punctuation runs take no reading, and every other run (kanji, digits, letters) takes the kana
 * between its neighbours. The search backtracks and must consume the whole reading; for a run the
 * installed word lexicon knows, its dictionary readings are tried first. When no alignment fits,
 * segments returns null and callers show the plain sentence.
 */
package com.pelrefen.japanese.service

import com.pelrefen.japanese.data.listen.RubySegment

object FuriganaAligner {
    /** 句子中的一段：[start, end) 为在原句里的位置，ruby 为读音（无则 null）。 */
    data class Segment(val base: String, val ruby: String?, val start: Int, val end: Int) {
        val rubySegment: RubySegment get() = RubySegment.of(base, ruby)
    }

    /** 汉字写法 → 读音（平假名）。 */
    @Volatile
    private var lexicon: Map<String, List<String>> = emptyMap()

    /** 装入词库的（汉字, 读音）对；替换之前装入的内容。 */
    fun installLexicon(pairs: List<Pair<String, String>>) {
        val map = HashMap<String, MutableList<String>>()
        for ((kanji, kana) in pairs) {
            if (kanji.isBlank() || kana.isBlank()) continue
            val reading = JapaneseMorphTokenizer.katakanaToHiragana(kana.trim())
            val list = map.getOrPut(kanji.trim()) { ArrayList(1) }
            if (reading !in list) list += reading
        }
        lexicon = map
    }

    private enum class RunKind { KANA, PUNCT, NEEDS_READING }

    private class Run(val kind: RunKind, val start: Int, val end: Int, val text: String, val folded: String)

    fun segments(sentence: String, kana: String): List<Segment>? {
        if (sentence.isBlank() || kana.isBlank()) return null
        val runs = splitRuns(sentence)
        if (runs.none { it.kind == RunKind.NEEDS_READING }) return null
        // Punctuation that the sentence and the reading share, paired in order, anchors the split
        // (昨日、映画 against きのう、えいが); when the pairs give no fit, all of it is dropped.
        return align(sentence, runs, kana, anchored = true) ?: align(sentence, runs, kana, anchored = false)
    }

    private fun align(sentence: String, runs: List<Run>, kana: String, anchored: Boolean): List<Segment>? {
        val inSentence = HashSet<Int>()
        val inKana = HashSet<Int>()
        var cursor = 0
        sentence.forEachIndexed { s, c ->
            val at = if (anchored && kindOf(c) == RunKind.PUNCT && !c.isWhitespace()) kana.indexOf(c, cursor) else -1
            if (at >= 0) { inSentence += s; inKana += at; cursor = at + 1 }
        }
        val anchorText = runs.map { run -> (run.start until run.end).filter { it in inSentence }.map { sentence[it] }.joinToString("") }
        val reading = kana.filterIndexed { j, c -> JapaneseChars.isKana(c) || c == 'ー' || j in inKana }
        if (reading.isEmpty()) return null
        val folded = JapaneseMorphTokenizer.katakanaToHiragana(reading)
        val readings = arrayOfNulls<String>(runs.size)
        val failed = HashSet<Long>()

        fun match(i: Int, pos: Int): Boolean {
            if (i == runs.size) return pos == folded.length
            val key = i.toLong() * 100_000L + pos
            if (key in failed) return false
            val run = runs[i]
            val ok = when (run.kind) {
                RunKind.PUNCT -> folded.startsWith(anchorText[i], pos) && match(i + 1, pos + anchorText[i].length)
                RunKind.KANA -> folded.startsWith(run.folded, pos) && match(i + 1, pos + run.folded.length)
                RunKind.NEEDS_READING -> {
                    // A reading never reaches past the next anchor, the reading's only non-kana.
                    val anchor = (pos until folded.length).firstOrNull { !JapaneseChars.isKana(folded[it]) && folded[it] != 'ー' }
                    val remaining = (anchor ?: folded.length) - pos
                    val maxLen = minOf(remaining, run.text.length * MAX_KANA_PER_CHAR)
                    // Dictionary readings that fit here go first, then every length, shortest first.
                    val known = lexicon[run.text].orEmpty()
                        .filter { it.length <= maxLen && folded.startsWith(it, pos) }
                        .map { it.length }
                    (known + (1..maxLen)).distinct().any { len ->
                        match(i + 1, pos + len).also { if (it) readings[i] = reading.substring(pos, pos + len) }
                    }
                }
            }
            if (!ok) failed += key
            return ok
        }

        if (!match(0, 0)) return null
        return runs.mapIndexed { i, run ->
            Segment(run.text, if (run.kind == RunKind.NEEDS_READING) readings[i] else null, run.start, run.end)
        }
    }

    /**
     * True when [kana] reads as a sentence of its own worth showing under [sentence]: made of kana
     * (punctuation and spaces aside) and not the same text as the sentence.
     */
    fun kanaLooksLikeSentence(sentence: String, kana: String): Boolean {
        val letters = kana.filterNot { it.isWhitespace() || isPunctuation(it) }
        if (letters.isEmpty()) return false
        if (!letters.all { JapaneseChars.isKana(it) || it == 'ー' }) return false
        val sentenceLetters = sentence.filterNot { it.isWhitespace() || isPunctuation(it) }
        return JapaneseMorphTokenizer.katakanaToHiragana(letters) !=
            JapaneseMorphTokenizer.katakanaToHiragana(sentenceLetters)
    }

    private fun splitRuns(sentence: String): List<Run> {
        val runs = ArrayList<Run>()
        var start = 0
        while (start < sentence.length) {
            val kind = kindOf(sentence[start])
            var end = start + 1
            while (end < sentence.length && kindOf(sentence[end]) == kind) end++
            val text = sentence.substring(start, end)
            runs += Run(kind, start, end, text, JapaneseMorphTokenizer.katakanaToHiragana(text))
            start = end
        }
        return runs
    }

    private fun kindOf(c: Char): RunKind = when {
        JapaneseChars.isKana(c) || c == 'ー' -> RunKind.KANA
        c.isWhitespace() || isPunctuation(c) -> RunKind.PUNCT
        else -> RunKind.NEEDS_READING
    }

    private fun isPunctuation(c: Char): Boolean =
        c == '・' || when (Character.getType(c).toByte()) {
            Character.CONNECTOR_PUNCTUATION, Character.DASH_PUNCTUATION, Character.START_PUNCTUATION,
            Character.END_PUNCTUATION, Character.INITIAL_QUOTE_PUNCTUATION, Character.FINAL_QUOTE_PUNCTUATION,
            Character.OTHER_PUNCTUATION, Character.MATH_SYMBOL, Character.CURRENCY_SYMBOL,
            Character.MODIFIER_SYMBOL, Character.OTHER_SYMBOL -> true
            else -> false
        }

    /** 一个字最多对应的假名数，限制回溯范围。 */
    private const val MAX_KANA_PER_CHAR = 6
}
