/*
 * Turns a Japanese text into a reading view plus a sorted vocabulary list. classify tokenizes once
 * and folds inflection tails onto verb and adjective heads. It then greedily merges
 * dictionary-known multi-token spans and groups the candidates by lemma. Dictionary lookups go
 * through a per-call cache, while known status and frequency ranks are fetched in one batch each
 * for all found word ids. Reading tokens link back to vocabulary entries through a parallel key
 * array, so tokens, keyOf and buckets must stay index-aligned.
 */
package com.pelrefen.japanese.service

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.domain.model.JLPTLevel

/**
 * 文章词分类器
 *
 * 把一段日文跑一遍分词器（默认 [JapaneseMorphTokenizer]），再做三件事：
 *  1. **折叠活用尾巴** —— 动词/形容词后紧邻的助动词、非自立动词、后缀并进词干块，整块用于高亮跳转。
 *  2. **合并复合词** —— 词典里能命中的多 token 表达（至多 [MAX_MWE_TOKENS] 个 token、[MAX_MWE_CHARS] 个字符），
 *     既当一个候选也当一块高亮。
 *  3. **三档分流** —— [ArticleWordCategory]：长期词 / 阅读提示词 / 跳过。
 *
 * 已掌握的词（progress.status ∈ [KNOWN_STATUSES]）不进词汇卡片，在难度统计里计为已知；
 * 无对应 Word 行的词归为跳过。
 */
class ArticleWordClassifier(
    /** 精确查词：surface/lemma → Word。 */
    private val findWord: suspend (String) -> Word?,
    /** 批量查哪些 word_id 已掌握（progress.status ∈ [KNOWN_STATUSES]）—— 决定整词跳过。 */
    private val knownAmong: suspend (Set<Long>) -> Set<Long>,
    /** 批量查词频排名 word_id → frequency_rank —— 长期词频率兜底。 */
    private val frequencyRanks: suspend (Set<Long>) -> Map<Long, Int>,
    /** 用户所选 JLPT 目标等级（`jlpt_target` 偏好）。 */
    private val targetLevel: JLPTLevel,
    private val tokenize: (String) -> List<MorphToken> = JapaneseMorphTokenizer::analyze,
) {
    suspend fun classify(text: String): ArticleClassification {
        data class Bucket(
            val lemma: String,
            val surface: String,
            val reading: String?,
            val word: Word?,
            val properNoun: Boolean,
            val ranges: MutableList<IntRange>,
        )

        // 本篇文章内的查词缓存（仅缓存查到的结果）。
        val lookupCache = HashMap<String, Word?>()

        // Blank keys return null without querying. Kotlin's getOrPut treats a stored null as
        // absent, so a key that missed is queried again each time it recurs.
        suspend fun lookup(key: String): Word? {
            if (key.isBlank()) return null
            return lookupCache.getOrPut(key) { findWord(key) }
        }

        // Inflections are folded before merging, so the last token of a merged span may already be
        // a whole verb block whose lemma is still the head's dictionary form.
        val tokens = mergeMultiWordExpressions(
            text, attachInflections(text, tokenize(text)), ::lookup,
        )

        // ---- 第 1 步：候选词，按 lemma 聚合 occurrence + range ----
        val buckets = LinkedHashMap<String, Bucket>()
        // Every token appends exactly one entry, null for non-candidates, so step 4 can read
        // keyOf[i] for tokens[i].
        val keyOf = ArrayList<String?>(tokens.size)  // 并行数组：分词下标 → 桶 key（非候选为 null）
        for (tok in tokens) {
            if (!isCandidate(tok)) { keyOf += null; continue }
            // lemma 优先、surface 兜底查词典。
            var hit = lookup(tok.lemma)
            // The surface retry only runs when it differs from the lemma, avoiding a second
            // identical query.
            if (hit == null && tok.surface != tok.lemma) hit = lookup(tok.surface)
            // 专有名词判定：分词器显式标；或查不到词典条目且形态像专名（纯片假名≥3 / 纯汉字≥2）。
            val isProper = tok.isProperNoun ||
                (hit == null && tok.pos == MorphPOS.NOUN && looksLikeProperNoun(tok.surface))
            // Buckets are keyed by lemma. The first occurrence fixes surface, reading, word and
            // properNoun, and later tokens with the same lemma only add their ranges, even if
            // their own lookup or proper-noun verdict differs. A found word keeps its own
            // (dictionary-form) reading, not that of the conjugated surface.
            val key = tok.lemma
            buckets.getOrPut(key) {
                Bucket(lemma = tok.lemma, surface = tok.surface, reading = hit?.kana ?: tok.reading,
                    word = hit, properNoun = isProper, ranges = mutableListOf())
            }.ranges += tok.range
            keyOf += key
        }

        // ---- 第 2 步：批量查「已掌握」+ 频率排名 ----
        val candidateIds = buckets.values.mapNotNull { it.word?.id }.toSet()
        // When no bucket found a dictionary entry, both batch queries are skipped.
        val knownIds = if (candidateIds.isEmpty()) emptySet() else knownAmong(candidateIds)
        val ranks = if (candidateIds.isEmpty()) emptyMap() else frequencyRanks(candidateIds)

        // ---- 第 3 步：分流为词汇卡片（已掌握整词跳过） ----
        val vocab = mutableListOf<ArticleWordItem>()
        val knownKeys = HashSet<String>()
        for ((key, b) in buckets) {
            val w = b.word
            // Known words never reach vocab. knownKeys records them so step 4 can count them as
            // known and withhold their key.
            if (w != null && w.id in knownIds) { knownKeys += key; continue }  // 已掌握 → 整词跳过
            val freqRank = if (w != null) ranks[w.id] else null  // 无 word 的词没有频率 → null
            // The same category is stored as both category and defaultCategory.
            val cat = categorize(w, b.properNoun, freqRank)
            vocab += ArticleWordItem(
                key = key, surface = b.surface, lemma = b.lemma, reading = b.reading,
                occurrences = b.ranges.size, word = w,
                category = cat, defaultCategory = cat,
                isProperNoun = b.properNoun, frequencyRank = freqRank, ranges = b.ranges.toList(),
            )
        }

        // ---- 第 4 步：阅读视图 token（候选且非已掌握带 key 以便点穿）+ 难度计数（词汇量口径） ----
        var contentCount = 0
        var knownCount = 0
        val readingTokens = ArrayList<ReadingToken>(tokens.size)
        for (i in tokens.indices) {
            val tok = tokens[i]
            val key = keyOf[i]
            val b = if (key != null) buckets[key] else null
            // Counting follows pos.isContent and isNumber rather than isCandidate, so a content
            // token can count toward contentCount even without a bucket. knownCount only grows for
            // tokens whose bucket landed in knownKeys.
            val inVocab = tok.pos.isContent && !tok.isNumber &&
                !(b != null && b.properNoun)  // 数字与专有名词不计入词汇量
            if (inVocab) {
                contentCount++
                if (key != null && key in knownKeys) knownCount++
            }
            // A token gets a key only if its bucket produced a vocabulary item, so tapping it can
            // find that item.
            val reachableKey = if (key != null && key !in knownKeys) key else null  // 已掌握不带 key
            readingTokens += ReadingToken(tok, reachableKey)
        }

        // 词汇卡片按出现次数降序、再按首次出现位置（阅读顺序）—— 高频词置顶。
        val item = vocab.sortedWith(
            compareByDescending(ArticleWordItem::occurrences).thenBy { it.ranges.first().first },
        )
        return ArticleClassification(
            text = text,
            tokens = readingTokens,
            items = item,
            contentTokenCount = contentCount,
            knownTokenCount = knownCount,
        )
    }

    /**
     * 三档分流。
     *  - SKIP：专有名词，或词典无记录的词。
     *  - LONG_TERM（长期词）：词典有记录 **且** (JLPT 等级 ≤ 目标+[TARGET_LEVEL_SLACK] **或** 词频前 [LONG_TERM_MAX_FREQUENCY_RANK])。
     *  - READING_HINT（阅读提示词）：词典有记录但既不在等级范围内又非高频。
     */
    private fun categorize(word: Word?, properNoun: Boolean, freqRank: Int?): ArticleWordCategory = when {
        // This is checked before the dictionary branch, so a proper noun with a dictionary entry
        // is still skipped.
        properNoun -> ArticleWordCategory.SKIP
        // 词典有记录 → JLPT 等级（≤ 目标+1）与词频前 [LONG_TERM_MAX_FREQUENCY_RANK] 二者之一满足即长期词。
        word != null -> {
            val level = JLPTLevel.fromCode(word.jlptLevel)
            // An entry with no parseable JLPT level gets Int.MAX_VALUE and can only become
            // long-term through its frequency rank.
            val order = level?.sortOrder ?: Int.MAX_VALUE
            // With a target sortOrder of 3 and slack 1, sortOrder values up to 4 count as in
            // level.
            val inLevel = order <= targetLevel.sortOrder + TARGET_LEVEL_SLACK
            // Rank 8000 qualifies and 8001 does not. A missing rank never counts as common.
            val isCommon = freqRank != null && freqRank <= LONG_TERM_MAX_FREQUENCY_RANK
            if (inLevel || isCommon) ArticleWordCategory.LONG_TERM else ArticleWordCategory.READING_HINT
        }
        else -> ArticleWordCategory.SKIP
    }

    /** 把动词/形容词后紧邻的助动词、非自立动词、后缀并进词干 token，surface 与 range 覆盖整块。 */
    private fun attachInflections(text: String, tokens: List<MorphToken>): List<MorphToken> {
        // With fewer than two tokens there is nothing a tail could attach to.
        if (tokens.size < 2) return tokens
        val out = ArrayList<MorphToken>(tokens.size)
        var i = 0
        while (i < tokens.size) {
            val head = tokens[i]
            if (head.pos != MorphPOS.VERB && head.pos != MorphPOS.ADJECTIVE) {
                out += head
                i++
                continue
            }
            var last = i
            for (j in i + 1 until tokens.size) {
                val t = tokens[j]
                // Tails must start right after the previous token's last offset. A gap in the
                // text, such as a skipped character, ends the block.
                if (tokens[last].range.last + 1 != t.range.first) break
                // Auxiliaries, verbs whose detail contains 非自立, and non-empty suffixes count as
                // tails. Any other token stops the scan.
                val isTail = t.pos == MorphPOS.AUXILIARY ||
                    (t.pos == MorphPOS.VERB && t.posDetail.contains("非自立")) ||
                    (t.pos == MorphPOS.SUFFIX && t.surface.isNotEmpty())
                if (!isTail) break
                last = j
            }
            if (last == i) {
                out += head
                i++
            } else {
                val end = tokens[last].range.last
                // Only surface and range are widened. Lemma, reading, pos and detail stay those of
                // the head. For example, a head at 0..1 with tails at 2..2 and 3..4 becomes range
                // 0..4 with surface text[0..4].
                out += head.copy(
                    surface = text.substring(head.range.first, end + 1),
                    range = head.range.first..end,
                )
                // Jumps past all absorbed tails so none are emitted again.
                i = last + 1
            }
        }
        return out
    }

    /**
     * 从每个实词/前缀 token 起，由长到短尝试连续的多 token 片段，词典能命中（先查拼接的 lemma 形、再查原文形）
     * 即合并成一个「複合」token。
     */
    private suspend fun mergeMultiWordExpressions(
        text: String,
        tokens: List<MorphToken>,
        lookup: suspend (String) -> Word?,
    ): List<MorphToken> {
        if (tokens.size < 2) return tokens
        val out = ArrayList<MorphToken>(tokens.size)
        var i = 0
        while (i < tokens.size) {
            val head = tokens[i]
            var mergedTo = -1
            var mergedToken: MorphToken? = null
            // Only content or prefix tokens may start a merge. Any other token is passed through
            // unchanged.
            if (head.pos.isContent || head.pos == MorphPOS.PREFIX) {
                // Spans are capped at MAX_MWE_TOKENS and tried longest first. For example, with
                // i=5 and ten tokens, maxJ=8 and j runs 8, 7, 6.
                val maxJ = minOf(i + MAX_MWE_TOKENS - 1, tokens.lastIndex)
                for (j in maxJ downTo i + 1) {
                    val span = tokens.subList(i, j + 1)
                    // A span is skipped if it has a symbol, has no content token, or has a gap
                    // between neighbours.
                    if (span.any { it.isSymbol }) continue
                    if (span.none { it.pos.isContent }) continue
                    if (span.zipWithNext().any { (a, b) -> a.range.last + 1 != b.range.first }) continue
                    val surface = text.substring(head.range.first, tokens[j].range.last + 1)
                    // The character cap applies to the original text slice, which may differ in
                    // length from lemmaForm.
                    if (surface.length > MAX_MWE_CHARS || !JapaneseChars.containsJapanese(surface)) continue
                    // 前面各 token 取原文形，最后一个取原形。
                    val lemmaForm = span.dropLast(1).joinToString("") { it.surface } + tokens[j].lemma
                    val hit = lookup(lemmaForm)
                        ?: (if (lemmaForm != surface) lookup(surface) else null)
                        ?: continue
                    val tail = tokens[j]
                    // A combined reading exists only if every token in the span has one. Otherwise
                    // it is null.
                    val reading = span.mapNotNull { it.reading }
                        .takeIf { it.size == span.size }
                        ?.joinToString("")
                    // The entry's kanji becomes the lemma only when it equals one of the two
                    // looked-up forms. Otherwise the bucket key stays lemmaForm.
                    val lemma = hit.kanji
                        ?.takeIf { it.isNotBlank() && (it == lemmaForm || it == surface) }
                        ?: lemmaForm
                    // The merged token takes the tail's pos if that is a verb or adjective,
                    // otherwise NOUN.
                    val pos = if (tail.pos == MorphPOS.VERB || tail.pos == MorphPOS.ADJECTIVE) tail.pos else MorphPOS.NOUN
                    mergedToken = MorphToken(
                        surface, reading, lemma, pos, "複合",
                        span.all { it.isProperNoun }, true,
                        head.range.first..tokens[j].range.last,
                    )
                    mergedTo = j
                    break
                }
            }
            // On a merge, i skips past every token the merged span covered.
            if (mergedToken != null) {
                out += mergedToken
                i = mergedTo + 1
            } else {
                out += head
                i++
            }
        }
        return out
    }

    /**
     * Only these parts of speech can become candidates, and only when the surface contains
     * Japanese characters.
     */
    private fun isCandidate(t: MorphToken): Boolean = when (t.pos) {
        MorphPOS.NOUN,
        MorphPOS.VERB,
        MorphPOS.ADJECTIVE,
        MorphPOS.ADVERB,
        MorphPOS.ADNOMINAL,
        MorphPOS.CONJUNCTION,
        MorphPOS.INTERJECTION -> JapaneseChars.containsJapanese(t.surface)
        else -> false
    }

    /**
     * For example, a three-character all-katakana surface qualifies but a two-character one does
     * not. A single kanji never qualifies.
     */
    private fun looksLikeProperNoun(surface: String): Boolean =
        (JapaneseChars.isAllKatakana(surface) && surface.length >= PROPER_NOUN_KATAKANA_MIN) ||
            (JapaneseChars.isAllKanji(surface) && surface.length >= PROPER_NOUN_KANJI_MIN)

    companion object {
        /**
         * 长期词的等级宽容度：词典 JLPT ≤ 用户目标等级 + 这么多级才算"长期"，否则归入阅读提示词。
         * 无 JLPT 等级的条目只能靠词频判长期。
         */
        const val TARGET_LEVEL_SLACK = 1

        /** 长期词的词频兜底阈值：词频排名 ≤ 此值也判长期（即便 JLPT 等级超出目标+Slack）。 */
        const val LONG_TERM_MAX_FREQUENCY_RANK = 8000

        /** 查不到词典条目时，纯片假名至少这么长才像专有名词。 */
        const val PROPER_NOUN_KATAKANA_MIN = 3

        /** 查不到词典条目时，纯汉字至少这么长才像专有名词。 */
        const val PROPER_NOUN_KANJI_MIN = 2

        /** 复合词最多合并的 token 数。 */
        const val MAX_MWE_TOKENS = 4

        /** 复合词原文最多字符数。 */
        const val MAX_MWE_CHARS = 8

        /** 状态视为「已学会」→ 跳过不记：mastered / expert / suspected_known。 */
        val KNOWN_STATUSES = setOf("mastered", "expert", "suspected_known")

        /**
         * 从应用现成依赖拼出分类器。
         * `jlpt_target` 取自 settings 偏好（未选时 N5）。
         */
        fun fromApp(app: AppContainer): ArticleWordClassifier {
            // A null preference and an unrecognised code both fall back to N5.
            val target = JLPTLevel.fromCode(
                app.prefs("settings").getString("jlpt_target", "N5") ?: "N5",
            ) ?: JLPTLevel.N5
            val meta = app.database.contentMetaDao()
            return ArticleWordClassifier(
                findWord = { lemma -> app.wordRepository.findWordExact(lemma) },
                knownAmong = { ids -> meta.progressFor(ids.toList()).filter { it.status in KNOWN_STATUSES }.map { it.wordId }.toSet() },
                frequencyRanks = { ids -> meta.metaFor(ids.toList()).mapNotNull { m -> m.frequencyRank?.let { m.wordId to it } }.toMap() },
                targetLevel = target,
            )
        }
    }
}
