/*
 * Turns raw relation pairs into oriented, deduplicated rows grouped by relation kind, then filters
 * and buckets those rows by JLPT level for display. row orients each pair and gives it the harder
 * of its two levels. build drops self-pairs, sorts, keeps one row per unordered key and groups the
 * rows by kind. filter and grouped then work on the rows that build returns.
 */
package com.pelrefen.japanese.service

import com.pelrefen.japanese.data.db.dao.RelationPairRow

object RelationTable {

    val LEVELS = listOf("N5", "N4", "N3", "N2", "N1")
    /** Catch-all level bucket for words outside JLPT N5..N1. */
    const val EXT = "EXT"

    /**
     * Rank is the index in LEVELS, so N5 is 0 and N1 is 4; EXT or any unknown string gets 5 and
     * sorts as hardest.
     */
    fun levelRank(level: String) = LEVELS.indexOf(level).let { if (it >= 0) it else LEVELS.size }

    /** The harder of two JLPT levels. In this table N5 is the lower JLPT level. */
    fun harderLevel(a: String, b: String): String =
        if (levelRank(a) >= levelRank(b)) normalize(a) else normalize(b)

    /**
     * Unknown strings collapse to EXT, so harderLevel("N2", "X") returns EXT because "X" ranks 5;
     * on equal ranks the first argument wins.
     */
    private fun normalize(level: String): String = if (level in LEVELS) level else EXT

    fun levelTitle(level: String): String = if (level == EXT) "级外" else level

    /** Verb transitivity read from the part-of-speech string. */
    fun transitivity(partOfSpeech: String): Transitivity = when {
        "自動" in partOfSpeech && "他" !in partOfSpeech -> Transitivity.INTRANSITIVE
        "他動" in partOfSpeech && "自" !in partOfSpeech -> Transitivity.TRANSITIVE
        else -> Transitivity.UNKNOWN
    }

    /**
     * Orient a pair so the intransitive side comes first and the transitive side
     * second. Sides with the same transitivity keep the given order.
     */
    fun orientPair(a: RelationSide, b: RelationSide): Pair<RelationSide, RelationSide> {
        val ta = transitivity(a.partOfSpeech)
        val tb = transitivity(b.partOfSpeech)
        return when {
            ta == tb -> a to b
            // With differing transitivities, a stays first if it is intransitive or b is
            // transitive; for example, UNKNOWN with TRANSITIVE keeps a first, while TRANSITIVE
            // with INTRANSITIVE swaps them.
            ta == Transitivity.INTRANSITIVE || tb == Transitivity.TRANSITIVE -> a to b
            else -> b to a
        }
    }

    /**
     * The easier side comes first: lower level, then lower frequency value, with
     * smaller ids as the deterministic tie-breaker.
     */
    fun orientByEase(a: RelationSide, b: RelationSide): Pair<RelationSide, RelationSide> =
        if (sideOrder.compare(a, b) <= 0) a to b else b to a

    /** Maps a raw pair to an oriented row, or null for an unknown relation type. */
    fun row(raw: RelationPairRow): RelationRow? {
        // A null here makes build drop the pair through mapNotNull.
        val kind = RelationKind.fromDb(raw.relationType) ?: return null
        val a = RelationSide(raw.aId, raw.aKanji, raw.aKana, raw.aLevel, raw.aMeaning, raw.aPartOfSpeech, raw.aFrequency)
        val b = RelationSide(raw.bId, raw.bKanji, raw.bKana, raw.bLevel, raw.bMeaning, raw.bPartOfSpeech, raw.bFrequency)
        val (left, right) = if (kind == RelationKind.PAIR) orientPair(a, b) else orientByEase(a, b)
        // 起こす pairs: each side gets the gloss specific to its partner verb.
        if (kind == RelationKind.PAIR && right.kanji == "起こす" && right.kana == "おこす") {
            val glosses = when (left.kanji to left.kana) {
                "起こる" to "おこる" -> "发生" to "引起、造成"
                "起きる" to "おきる" -> "醒来、起床" to "叫醒"
                else -> null
            }
            if (glosses != null) {
                return RelationRow(
                    kind,
                    left.copy(meaning = glosses.first),
                    right.copy(meaning = glosses.second),
                    harderLevel(a.level, b.level),
                )
            }
        }
        // The row level never depends on orientation, because it is the harder of the two raw
        // levels.
        return RelationRow(kind, left, right, harderLevel(a.level, b.level))
    }

    private fun sideKey(s: RelationSide) = "${s.display}|${s.kana}"
    private fun rowKey(r: RelationRow): String {
        val l = sideKey(r.left); val rt = sideKey(r.right)
        // PAIR keys keep the oriented order; other kinds sort the two side keys so that A~B and
        // B~A produce the same key.
        val body = if (r.kind == RelationKind.PAIR || l <= rt) "$l~$rt" else "$rt~$l"
        return "${r.kind}:$body"
    }

    /** Dedupe by (kind, unordered pair), then group by kind. */
    fun build(raw: List<RelationPairRow>): Map<RelationKind, List<RelationRow>> {
        // distinctBy keeps the first occurrence, so the sort order decides which duplicate
        // survives.
        val rows = raw.mapNotNull { row(it) }
            .filter { sideKey(it.left) != sideKey(it.right) } // a word is not its own relative
            // Deterministic preferred representative for each unordered pair.
            .sortedWith(rowOrder)
            .distinctBy { rowKey(it) }
        // Every kind gets an entry, even when its list is empty.
        return RelationKind.entries.associateWith { kind -> rows.filter { it.kind == kind } }
    }

    /**
     * A null frequency becomes Int.MAX_VALUE, so words without a frequency sort after words that
     * have one.
     */
    private val sideOrder: Comparator<RelationSide> =
        compareBy<RelationSide> { levelRank(it.level) }
            .thenComparingInt { it.frequency ?: Int.MAX_VALUE }
            .thenBy { it.id }

    /**
     * Rows with the easier overall level come first; the tie-breakers follow in order, and a null
     * frequency again counts as the largest value.
     */
    private val rowOrder: Comparator<RelationRow> =
        compareBy<RelationRow> { levelRank(it.level) }
            .thenBy { it.readingChange }
            .thenBy { minOf(levelRank(it.left.level), levelRank(it.right.level)) }
            .thenBy { minOf(it.left.frequency ?: Int.MAX_VALUE, it.right.frequency ?: Int.MAX_VALUE) }
            .thenBy { it.left.kana }
            .thenBy { it.right.kana }

    /** Apply the level filter and the search query together. */
    fun filter(rows: List<RelationRow>, level: String?, query: String): List<RelationRow> {
        // A blank query passes every row, and a null level skips the level check.
        val q = query.trim().lowercase()
        return rows.filter { r ->
            (level == null || r.level == level) &&
                (q.isEmpty() || matches(r.left, q) || matches(r.right, q))
        }
    }

    /**
     * Matching is a case-insensitive substring test, and a null kanji never matches.
     */
    private fun matches(s: RelationSide, q: String) =
        s.kanji?.lowercase()?.contains(q) == true ||
            s.kana.lowercase().contains(q) ||
            s.meaning.lowercase().contains(q)

    /** Group the filtered rows into level buckets. Empty buckets are omitted. */
    fun grouped(rows: List<RelationRow>): List<Pair<String, List<RelationRow>>> =
        (LEVELS + EXT).mapNotNull { level ->
            val list = rows.filter { it.level == level }
            // Buckets follow the order N5 to N1, then EXT.
            if (list.isEmpty()) null else level to list
        }
}
