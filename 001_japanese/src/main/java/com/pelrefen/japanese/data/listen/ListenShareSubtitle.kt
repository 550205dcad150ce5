/*
 * Turns a timed subtitle line into a shareable form and picks one token to highlight, using a
 * caller-supplied lookup that maps a surface to a level string. make runs truncate first and
 * spotlight only over the kept tokens, so the spotlight index always points into the kept list.
 * The other helpers rank level strings, test text for kanji, judge whether a line is thin, and
 * gather candidate words from nearby lines. Nothing here holds state.
 */
package com.pelrefen.japanese.data.listen

/**
 * A subtitle line prepared for sharing: the ruby segments of each kept token, an optional spotlighted
 * token and whether the line was cut short.
 */
data class ListenShareSubtitle(
    val tokens: List<List<RubySegment>>,
    val spotlight: Int?,
    val isChallenge: Boolean,
    val isTruncated: Boolean,
) {
    /**
     * Joins the base text of the spotlighted token's segments. It is null when there is no
     * spotlight or the index is out of range.
     */
    val spotlightSurface: String?
        get() = spotlight?.let { tokens.getOrNull(it)?.joinToString("") { segment -> segment.base } }

    data class Spotlight(val index: Int, val isChallenge: Boolean)

    companion object {
        const val MINIMUM_WORD_LENGTH = 2
        const val CHALLENGE_MAX_RANK = 2
        const val THIN_LINE_LENGTH = 12

        /**
         * Builds the share form of [line]. Returns null when the line has no tokens.
         */
        fun make(
            line: TimedLine,
            activeToken: Int?,
            level: (String) -> String?,
        ): ListenShareSubtitle? {
            if (line.tokens.isEmpty()) return null
            // Keeps tokens while their combined length stays at or under 58 code points.
            val (kept, truncated) = truncate(line.tokens, 58)
            val pick = spotlight(kept, activeToken, level)
            return ListenShareSubtitle(
                tokens = kept.map { it.segments },
                spotlight = pick?.index,
                isChallenge = pick?.isChallenge == true,
                isTruncated = truncated,
            )
        }

        /**
         * Stops at the first token that overflows, so a later short token is never kept. With
         * limit 5 and surfaces of 3, 3 and 1 code points, only the first is kept and the flag is
         * true. Lengths are code points, so a surrogate pair counts once.
         */
        fun truncate(tokens: List<TimedToken>, limit: Int): Pair<List<TimedToken>, Boolean> {
            var count = 0
            val kept = ArrayList<TimedToken>()
            for (token in tokens) {
                count += token.surface.codePointCount(0, token.surface.length)
                if (count > limit) return kept to true
                kept += token
            }
            return kept to false
        }

        /**
         * Picks the token to highlight: a hard ruby word first, then the hardest ranked kanji word,
         * then the longest kanji word, and finally the active token if it contains letters.
         */
        fun spotlight(
            tokens: List<TimedToken>,
            activeToken: Int?,
            level: (String) -> String?,
        ): Spotlight? {
            data class Word(val index: Int, val rank: Int, val length: Int)
            val words = tokens.mapIndexedNotNull { index, token ->
                val length = token.surface.codePointCount(0, token.surface.length)
                if (length < MINIMUM_WORD_LENGTH || !hasKanji(token.surface)) return@mapIndexedNotNull null
                level(token.surface)?.let { rank(it) }?.let { Word(index, it, length) }
            }.sortedWith(compareBy<Word> { it.rank }.thenByDescending { it.length })

            // Words are sorted hardest first (N1 before N5), then longest first. An N2 word with
            // ruby therefore beats an N1 word without ruby for the challenge pick.
            words.firstOrNull { it.rank <= CHALLENGE_MAX_RANK && tokens[it.index].hasRuby }
                ?.let { return Spotlight(it.index, true) }
            words.firstOrNull()?.let { return Spotlight(it.index, false) }

            // This is reached only when no kanji word got a rank. maxByOrNull keeps the earliest
            // of equally long tokens.
            val longestKanji = tokens.indices
                .filter { tokens[it].surface.codePointCount(0, tokens[it].surface.length) >= MINIMUM_WORD_LENGTH && hasKanji(tokens[it].surface) }
                .maxByOrNull { tokens[it].surface.codePointCount(0, tokens[it].surface.length) }
            longestKanji?.let { return Spotlight(it, false) }

            // The active token is used only if it is in range and has a letter, and Char.isLetter
            // also accepts kana.
            activeToken?.takeIf { tokens.getOrNull(it)?.surface?.any(Char::isLetter) == true }
                ?.let { return Spotlight(it, false) }
            return null
        }

        /** True when the line has no kanji word ranked N3 or harder (or too few letters without tokens). */
        fun isThin(line: TimedLine, level: (String) -> String?): Boolean {
            if (line.tokens.isEmpty()) {
                // With no tokens, the line falls back to counting letter code points in the raw
                // text.
                return line.text.codePoints().filter { Character.isLetter(it) }.count() < THIN_LINE_LENGTH
            }
            // An unknown level defaults to 9, so only N1 to N3 words make a line non-thin.
            return line.tokens.none { token ->
                hasKanji(token.surface) && (level(token.surface)?.let { rank(it) } ?: 9) <= 3
            }
        }

        /**
         * "N3" gives 3, while "N0", "N6", "n3" and "N10" give null.
         */
        fun rank(level: String): Int? =
            if (level.length == 2 && level.startsWith("N")) level[1].digitToIntOrNull()?.takeIf { it in 1..5 } else null

        /** Distinct kanji-bearing surfaces from up to nine lines starting at the active (or first non-blank) line. */
        fun candidateWords(lines: List<TimedLine>, activeLine: Int?): Set<String> {
            // Falls back to the first non-blank line when the active index is null, out of range
            // or blank. If every line is blank, the result is empty.
            val start = activeLine?.takeIf { it in lines.indices && lines[it].text.isNotBlank() }
                ?: lines.indexOfFirst { it.text.isNotBlank() }.takeIf { it >= 0 }
                ?: return emptySet()
            // linkedSetOf drops duplicates and keeps first-seen order.
            return lines.drop(start).take(9).flatMap { it.tokens }.map { it.surface }.filterTo(linkedSetOf(), ::hasKanji)
        }

        fun hasKanji(text: String): Boolean = text.codePoints().anyMatch {
            // Checks the CJK Unified Ideographs, Extension A and Compatibility Ideographs blocks
            // only.
            it in 0x4E00..0x9FFF || it in 0x3400..0x4DBF || it in 0xF900..0xFAFF
        }
    }
}
