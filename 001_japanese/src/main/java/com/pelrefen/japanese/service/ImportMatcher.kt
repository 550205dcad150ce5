/*
 * Resolves each import entry to a Word through injected suspend lookups and sorts the entries into
 * matched, unmatched and skipped. Entries are handled in input order, so the first entry wins both
 * for a repeated surface-plus-reading key and for a repeated word id. Lookups run in a fixed
 * order: surface with hiragana reading, then the exact surface, then the reading alone.
 */
package com.pelrefen.japanese.service

import com.pelrefen.japanese.data.db.entity.Word

/**
 * 将导入的词条匹配到已有的 [Word]。
 *
 * 查询通过回调注入，使该类只含纯逻辑。
 */
class ImportMatcher(
    /** 按表层词形 + 平假名读音查找词条，未命中返回 null。 */
    private val findWordWithReading: (suspend (surface: String, reading: String) -> Word?)? = null,
    /**
     * 按单个键（表层词形或平假名读音）精确查找词条。
     * 未命中时返回 null。
     */
    private val findWordExact: suspend (surface: String) -> Word?
) {

    suspend fun match(entries: List<ImportEntry>): ImportMatchResult {
        val matched = ArrayList<Pair<ImportEntry, Word>>()
        val unmatched = ArrayList<ImportEntry>()
        val seenSurfaces = HashSet<Pair<String, String>>()
        val seenWordIds = HashSet<Long>()
        var skipped = 0

        for (raw in entries) {
            val clean = normalizeSurface(raw.surface)
            val entry = raw.copy(surface = clean)
            // Entries whose cleaned form is blank count as skipped and are never looked up.
            if (entry.isBlank) { skipped++; continue }
            // 同表层导入内去重（按表层+读音键）
            val dedupeKey = entry.surface to
                JapaneseMorphTokenizer.katakanaToHiragana(entry.reading.orEmpty().trim())
            if (!seenSurfaces.add(dedupeKey)) { skipped++; continue }

            val reading = entry.reading?.takeIf { it.isNotBlank() }

            // 先按表层+读音查找
            var word: Word? = if (reading != null) {
                // When findWordWithReading is null, this yields null and the lookup falls through
                // to the exact lookups.
                findWordWithReading?.invoke(
                    entry.surface,
                    JapaneseMorphTokenizer.katakanaToHiragana(reading.trim())
                )
            } else {
                null
            }
            if (word == null) {
                // 退回按表层精确查找，再退回按读音查找
                word = findWordExact(entry.surface)
                if (word == null && reading != null) {
                    // The reading alone is tried as a key only when a non-blank reading exists.
                    word = findWordExact(JapaneseMorphTokenizer.katakanaToHiragana(reading))
                }
            }
            // Unmatched entries keep the cleaned surface, not the raw one.
            if (word == null) { unmatched.add(entry); continue }
            // 不同输入项命中同一词条时只保留第一个
            if (!seenWordIds.add(word.id)) { skipped++; continue }
            matched.add(entry to word)
        }
        return ImportMatchResult(matched, unmatched, skipped)
    }

    companion object {
        /**
         * 清洗表层词形以便匹配。
         */
        fun normalizeSurface(s: String): String {
            val stripped = ImportTextCleaner.clean(s)
            return stripped
        }
    }

}
