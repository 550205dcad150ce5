/*
 * Finds where a list's words appear inside a text and splits that text into plain and highlighted
 * runs. surfaces turns words into searchable kanji and kana strings, and matches marks
 * non-overlapping occurrences of them in code-point offsets. segments then consumes those sorted
 * matches to build display runs. Because the offsets index code points of one specific text,
 * segments must be given the same text that matches scanned.
 */
package com.pelrefen.japanese.domain.model

import com.pelrefen.japanese.data.db.entity.Word

object TrapHighlighter {

    /** Highlight surfaces (non-empty kanji and kana forms) for a vocab list. */
    fun surfaces(words: List<Word>): List<Surface> = buildList {
        for (w in words) {
            w.kanji?.takeIf { it.isNotEmpty() }?.let { add(Surface(it, w.id)) }
            if (w.kana.isNotEmpty()) add(Surface(w.kana, w.id))
        }
    }

    data class Surface(val text: String, val wordId: Long)

    private fun isKana(cp: Int): Boolean =
        cp in 0x3040..0x30FF // hiragana + katakana, incl. prolonged mark ー

    /**
     * Every embedded surface occurrence in [text]. Longer surface wins
     * at overlaps, returned sorted by start. Single kana are skipped as
     * unreliable noise (の/と/に would false-hit everywhere).
     */
    fun matches(text: String, surfaces: List<Surface>): List<TrapHighlight> {
        val chars = text.codePoints().toArray()
        // taken marks code points already claimed; because longer surfaces are tried first, a
        // shorter surface lying inside a longer match can never claim those positions.
        val taken = BooleanArray(chars.size)
        val out = mutableListOf<TrapHighlight>()
        val ordered = surfaces
            .filter { it.text.isNotEmpty() }
            .sortedByDescending { it.text.codePointCount(0, it.text.length) }
        for (s in ordered) {
            val needle = s.text.codePoints().toArray()
            if (needle.isEmpty() || needle.size > chars.size) continue
            if (needle.size == 1 && isKana(needle[0])) continue
            var i = 0
            while (i + needle.size <= chars.size) {
                var ok = !taken[i]
                if (ok) for (k in needle.indices) {
                    if (taken[i + k] || chars[i + k] != needle[k]) {
                        ok = false; break
                    }
                }
                if (ok) {
                    for (k in needle.indices) taken[i + k] = true
                    out.add(TrapHighlight(i, i + needle.size, s.wordId))
                    // After a hit the scan jumps past it, so occurrences of one surface never
                    // overlap; for example, ああ in あああ matches only at 0.
                    i += needle.size
                } else i++
            }
        }
        return out.sortedBy { it.start }
    }

    /**
     * Split [text] into (string, isTrap) runs for rendering. Spans are
     * code-point offsets; matches that overlap an earlier one or run
     * past the end are skipped.
     */
    fun segments(text: String, matches: List<TrapHighlight>): List<Pair<String, Boolean>> {
        // Work in code points, since matches were computed in code points.
        val cps = text.codePoints().toArray()
        val out = mutableListOf<Pair<String, Boolean>>()
        var cursor = 0
        for (m in matches) {
            if (m.start < cursor || m.end > cps.size) continue
            // Any gap before a match becomes a plain run; for example, text abXYc with a match at
            // [2, 4) yields ab, XY as a trap, then c.
            if (m.start > cursor) out.add(segmentsSlice(cps, cursor, m.start) to false)
            out.add(segmentsSlice(cps, m.start, m.end) to true)
            cursor = m.end
        }
        if (cursor < cps.size) out.add(segmentsSlice(cps, cursor, cps.size) to false)
        return out
    }

    /**
     * String(int[], offset, count) builds the string from code points, so surrogate pairs stay
     * whole.
     */
    private fun segmentsSlice(cps: IntArray, a: Int, b: Int): String = String(cps, a, b - a)
}
