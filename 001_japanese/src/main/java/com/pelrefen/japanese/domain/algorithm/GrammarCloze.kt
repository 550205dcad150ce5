/*
 * Turns example sentences with code-point offsets into fill-in-the-blank grammar questions and
 * picks wrong-answer grammar names for them. iterCloze sends each example through build, which
 * checks isUsable, then rebuilds the sentence with BLANK in place of the span; unusable examples
 * are dropped. selectForRound cycles through the built list by round number. pickDistractors
 * filters a pool by normalized name and sentence content, then shuffles down to the count. The
 * object holds only constants and regexes.
 */
package com.pelrefen.japanese.domain.algorithm

import kotlin.random.Random

/**
 * Grammar cloze.
 *
 * A bundle contributes a blank only when its [start]/[end] selects a usable span
 * (see [isUsable]); otherwise the item is omitted. Distractors are grammar names
 * that do not appear in the example. All offsets are Unicode code points.
 */
object GrammarCloze {

    const val BLANK = "［　　］"
    const val MIN_SPAN = 1
    /**
     * Example: a 6-code-point sentence with a 3-code-point span leaves 3, so isUsable rejects it.
     */
    const val MIN_REMAIN = 4
    const val DISTRACTOR_COUNT = 3

    /**
     * Strips one non-nested full-width parenthetical, such as a usage note after the grammar name.
     */
    private val PAREN_FULL = Regex("（[^）]*）")
    private val PAREN_HALF = Regex("\\([^)]*\\)")
    private val PUNCTUATION =
        "、。，．・！？「」『』（）()…ー－　 \n".toSet()

    /** True when at least [count] distractors were picked. */
    fun hasEnoughDistractors(picked: List<*>, count: Int = DISTRACTOR_COUNT): Boolean =
        picked.size >= count

    data class Cloze(
        val question: String,
        val answer: String,
        val sentence: String,
        val translation: String,
        val start: Int,
        val end: Int,
    )

    /** A grammar instance seen by distractor selection. */
    data class Candidate(val id: Int, val name: String)

    /**
     * Wave dashes and whitespace go first, then parentheticals: "〜ながら（接続）" becomes "ながら".
     */
    fun normalizeName(name: String): String =
        name.filterNot { it == '〜' || it == '～' || it.isWhitespace() }
            .replace(PAREN_FULL, "")
            .replace(PAREN_HALF, "")

    /** Split on ／ / ・ , 、 and drop empties. */
    fun nameVariants(name: String): List<String> =
        normalizeName(name).split('／', '/', '・', ',', '、').filter { it.isNotEmpty() }

    data class ExampleInput(
        val sentence: String,
        val translation: String,
        val start: Int?,
        val end: Int?,
    )

    /**
     * True when the offsets select a non-blank span that is not only punctuation
     * and leave at least [MIN_REMAIN] code points of the sentence around it.
     */
    fun isUsable(sentence: String, start: Int?, end: Int?): Boolean {
        if (start == null || end == null) return false
        val list = sentence.codePointList()
        /**
         * The width check also rejects start greater than end, and with end at most the size it
         * keeps start in range too.
         */
        if (start < 0 || end > list.size || end - start < MIN_SPAN) return false
        val span = list.subList(start, end).joinToString("")
        if (span.isBlank()) return false
        /**
         * Compares single chars, so a surrogate-pair code point never matches and counts as
         * non-punctuation.
         */
        if (span.all { it in PUNCTUATION }) return false
        val remain = list.size - (end - start)
        if (remain < MIN_REMAIN) return false
        return true
    }

    /**
     * One string per code point keeps offsets from splitting surrogate pairs; a lone surrogate
     * becomes its own one-char entry.
     */
    private fun String.codePointList(): List<String> {
        val out = ArrayList<String>(length)
        var i = 0
        while (i < length) {
            val cp = codePointAt(i)
            val n = Character.charCount(cp)
            out.add(substring(i, i + n))
            i += n
        }
        return out
    }

    fun build(sentence: String, translation: String, start: Int?, end: Int?): Cloze? {
        // isUsable returns true only when both offsets are non-null, which the !! below rely on.
        if (!isUsable(sentence, start, end)) return null
        val list = sentence.codePointList()
        return Cloze(
            question = list.subList(0, start!!).joinToString("") + BLANK + list.subList(end!!, list.size).joinToString(""),
            answer = list.subList(start, end).joinToString(""),
            sentence = sentence,
            translation = translation,
            start = start,
            end = end,
        )
    }

    fun iterCloze(examples: List<ExampleInput>): List<Cloze> =
        examples.mapNotNull { build(it.sentence, it.translation, it.start, it.end) }

    /** Per-session round-robin. */
    fun selectForRound(items: List<Cloze>, round: Int): Cloze? =
        if (items.isEmpty()) null else items[round.coerceAtLeast(0) % items.size]

    /**
     * Pick [count] distractor grammar names: not the answer (normalized-equal) and
     * not already appearing in this example.
     */
    fun pickDistractors(
        sentence: String,
        answerName: String,
        pool: List<Candidate>,
        count: Int = DISTRACTOR_COUNT,
        random: Random = Random.Default,
    ): List<Candidate> {
        val answerNorm = normalizeName(answerName)
        val ok = pool.filter {
            // A name whose variants are all empty after normalizing is excluded. Matching is by
            // substring, so a short variant drops the candidate whenever it appears anywhere in
            // the sentence.
            normalizeName(it.name) != answerNorm &&
                nameVariants(it.name).let { v -> v.isNotEmpty() && v.none { part -> sentence.contains(part) } }
        }
        // With too few candidates, the result keeps pool order and may fall below count;
        // hasEnoughDistractors tests this.
        return if (ok.size <= count) ok else ok.shuffled(random).take(count)
    }
}
