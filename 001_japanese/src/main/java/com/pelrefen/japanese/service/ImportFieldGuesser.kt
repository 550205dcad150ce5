/*
 * Maps CSV or Anki header names to surface, reading and meaning columns, and tells header rows
 * from data rows. Both methods share the three keyword lists, matched as substrings of trimmed,
 * lowercased names.
 */
package com.pelrefen.japanese.service

/**
 * Standalone helpers for CSV / Anki import: guess a [ImportFieldMapping] from
 * header names.
 *
 * Keywords cover Simplified / Traditional Chinese, Japanese and English.
 */
object ImportFieldGuesser {

    private val surfaceHints = listOf(
        "expression", "word", "vocab", "kanji", "term", "front",
        "表現", "表记", "表記", "单词", "單語", "単語", "词", "語彙", "语"
    )
    private val readingHints = listOf(
        "reading", "kana", "furigana", "hiragana", "yomi",
        "読み", "读音", "讀音", "かな", "仮名", "假名", "発音", "发音"
    )
    private val meaningHints = listOf(
        "meaning", "definition", "translation", "gloss", "back", "english", "chinese",
        "意味", "释义", "釋義", "意思", "中文", "翻译", "翻譯", "解释", "解釋", "訳"
    )

    /** Guess mapping from header column names (case/whitespace-insensitive). */
    fun guess(fieldNames: List<String>): ImportFieldMapping {
        if (fieldNames.isEmpty()) return ImportFieldMapping.DEFAULT
        val lower = fieldNames.map { it.trim().lowercase() }
        // Each index is the first column containing any hint, so one column can match several
        // roles; "kanji reading" hits both surface and reading.
        val s = lower.indexOfFirst { n -> surfaceHints.any { n.contains(it) } }
        val r = lower.indexOfFirst { n -> readingHints.any { n.contains(it) } }
        val m = lower.indexOfFirst { n -> meaningHints.any { n.contains(it) } }
        if (s < 0 && r < 0 && m < 0) return ImportFieldMapping.DEFAULT
        val used = mutableSetOf<Int>()
        fun claim(i: Int) = if (i >= 0 && used.add(i)) i else -1
        // Claim order lets reading, then meaning, take a shared column before surface. For ["Kanji
        // reading","Meaning"], reading gets 0 and meaning gets 1. Surface then falls back to the
        // first unclaimed column, and with none left it gets -1.
        val rr = claim(r); val mm = claim(m); val ss = claim(s)
        val surfaceIdx = if (ss >= 0) ss else lower.indices.firstOrNull { it !in used } ?: -1
        return ImportFieldMapping(surfaceIdx, rr, mm)
    }

    /**
     * Whether [fields] looks like a header row (e.g. ["Word","Reading","Definition"]).
     * At least one field must contain a header keyword; a row that also contains
     * Japanese text needs at least two such fields.
     */
    fun looksLikeHeader(fields: List<String>): Boolean {
        if (fields.isEmpty()) return false
        val hasJapanese = fields.any { JapaneseChars.containsJapanese(it) }
        val lower = fields.map { it.trim().lowercase() }
        // The hints include Japanese words, so a data row of Japanese text can score one hit by
        // chance; such rows need two hits.
        val hits = lower.count { n -> (surfaceHints + readingHints + meaningHints).any { n.contains(it) } }
        return hits >= 1 && (!hasJapanese || hits >= 2)
    }
}
