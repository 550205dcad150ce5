/*
 * Normalizes readings, decides which words qualify for a homophone hint, and orders candidate
 * rows. rank filters rows through appliesTo, which relies on normalizeKana, then sorts them and
 * keeps one row per kanji.
 */
package com.pelrefen.japanese.service

import com.pelrefen.japanese.data.db.dao.HomophoneRow

/**
 * Homophone candidates for a given word: entries sharing its reading but
 * written with a different kanji form.
 */
object Homophones {

    const val PREVIEW_LIMIT = 8

    /**
     * Strip wave dashes and full-width tildes and trim surrounding whitespace
     * before matching kana; otherwise "ばら〜" never joins "ばら".
     */
    fun normalizeKana(kana: String): String =
        kana.replace("\u301c", "")
            .replace("\uff5e", "")
            .trim()

    /**
     * Whether a word should get a homophone hint at all: it has a non-blank
     * kanji form different from its kana, and a non-empty normalized reading.
     * Kana-only words are skipped.
     */
    fun appliesTo(kanji: String?, kana: String): Boolean =
        !kanji.isNullOrBlank() && kanji != kana && normalizeKana(kana).isNotEmpty()

    /**
     * Filter [candidates] for the word [currentKanji]: drop entries that don't
     * qualify and the word itself, then rank and keep one entry per kanji.
     *
     * Ranking:
     *   1. level bucket — entries no more advanced than [targetLevel] first
     *      ("EXT" when no level is given), then the more advanced ones;
     *   2. level rank;
     *   3. lower frequency value first (nulls last);
     *   4. kanji.
     */
    fun rank(
        currentKanji: String?,
        candidates: List<HomophoneRow>,
        targetLevel: String?,
    ): List<HomophoneRow> {
        // Without a target level, the rank of EXT is the cut-off, so every row ranked at or below
        // it falls in the first bucket.
        val targetRank = if (targetLevel != null) RelationTable.levelRank(targetLevel)
        else RelationTable.levelRank("EXT")
        // Sorting runs before distinctBy, so for a repeated kanji the best-ranked row is kept.
        // Rows are excluded by kanji alone, so any row spelled like the current word is dropped.
        return candidates
            .filter { appliesTo(it.kanji, it.kana) && it.kanji != currentKanji }
            .sortedWith(
                compareBy<HomophoneRow> {
                    // With a target rank of 3, rows of rank 1 and 3 get bucket 0 and a row of rank
                    // 5 gets bucket 1, so rank 5 sorts after both.
                    if (RelationTable.levelRank(it.level) <= targetRank) 0 else 1
                }.thenBy { RelationTable.levelRank(it.level) }
                    .thenBy { it.frequency ?: Int.MAX_VALUE }
                    .thenBy { it.kanji }
            )
            .distinctBy { it.kanji }
    }
}
