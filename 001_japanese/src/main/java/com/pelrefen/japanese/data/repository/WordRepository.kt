/*
 * Holds the shared review thresholds and recovered statuses, along with helpers that trim
 * punctuation from answer text and parse review times into epoch milliseconds.
 */
package com.pelrefen.japanese.data.repository

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.AppDatabase
import com.pelrefen.japanese.data.db.RawSqlite
import com.pelrefen.japanese.data.db.dao.HomophoneRow
import com.pelrefen.japanese.data.db.entity.GuestWordProgress
import com.pelrefen.japanese.data.db.entity.MemoryUnit
import com.pelrefen.japanese.data.db.entity.ReviewLogEntry
import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.data.db.entity.WordList
import com.pelrefen.japanese.data.db.entity.WordListItem
import com.pelrefen.japanese.data.db.entity.WordPack
import com.pelrefen.japanese.data.db.entity.WordUsageItem
import com.pelrefen.japanese.domain.algorithm.FSRSGrade
import com.pelrefen.japanese.domain.algorithm.FSRSScheduler
import com.pelrefen.japanese.domain.algorithm.ReviewAlgorithm
import com.pelrefen.japanese.domain.algorithm.ReviewIntervalPreview
import com.pelrefen.japanese.domain.algorithm.SpacedRepetitionCalculator
import com.pelrefen.japanese.domain.model.JLPTLevel
import com.pelrefen.japanese.domain.model.LevelDueCount
import com.pelrefen.japanese.domain.model.ReviewContext
import com.pelrefen.japanese.domain.model.ReviewQuestionType
import com.pelrefen.japanese.domain.model.ReviewRating
import com.pelrefen.japanese.domain.model.ReviewVerdict
import com.pelrefen.japanese.domain.model.WordDetail
import com.pelrefen.japanese.platform.AppLog
import com.pelrefen.japanese.service.Homophones
import java.text.Normalizer
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

const val SUSPECTED_KNOWN_MAX_LATENCY_MS = 3000

const val SUSPECTED_KNOWN_GRADUATE_INTERVAL_DAYS = 60

internal val RECOVERED_STATUSES = setOf("mastered", "expert")

/** Strips surrounding whitespace and punctuation. */
internal fun trimPunctuation(text: String): String =
    text.trim { it.isWhitespace() || it.isPunctuationLike() }

/** True for Unicode punctuation categories and common Japanese/ASCII punctuation marks. */
private fun Char.isPunctuationLike(): Boolean {
    // getType returns an Int, and toByte makes it comparable with the Byte category constants.
    val typeMatches = when (Character.getType(this).toByte()) {
        Character.CONNECTOR_PUNCTUATION,
        Character.DASH_PUNCTUATION,
        Character.START_PUNCTUATION,
        Character.END_PUNCTUATION,
        Character.INITIAL_QUOTE_PUNCTUATION,
        Character.FINAL_QUOTE_PUNCTUATION,
        Character.OTHER_PUNCTUATION -> true
        else -> false
    }
    // The kana long vowel mark ー is a letter category and is not in the explicit list, so a
    // trailing ー is kept.
    return typeMatches || this in "。、！？「」『』（）()…〜・,.!?;:"
}

/** Parses a local or offset ISO date-time to epoch millis, or null if it can't be parsed. */
fun parseReviewedAtMillis(raw: String?, zone: ZoneId = ZoneId.systemDefault()): Long? {
    if (raw.isNullOrBlank()) return null
    return try {
        // A value without an offset is read in the given zone. One with an offset throws here and
        // falls through to OffsetDateTime.
        LocalDateTime.parse(raw).atZone(zone).toInstant().toEpochMilli()
    } catch (_: Throwable) {
        try {
            OffsetDateTime.parse(raw).toInstant().toEpochMilli()
        } catch (_: Throwable) {
            null
        }
    }
}

/**
 * Single access point for word data.
 *
 * Wraps the word DAO to serve a study screen: paged word lists, counts, study and adaptive queues,
 * new-word ids and usage examples. Most methods pass straight through to the DAO. getWordsByIds
 * restores the caller's id order. getReadingDistractors builds wrong answers for reading questions
 * from a random pool of same-level words. Scheduling and speed-gate settings come in as
 * constructor lambdas, which are read on each call rather than captured once; the day's word ids
 * come from [DailyWordsStore] unless another lookup is passed.
 */
class WordRepository(
    private val db: AppDatabase,
    /** Whether the reading speed gate is enabled, and its limit. */
    private val speedGateConfig: () -> Pair<Boolean, Int> = { false to 2000 },
    /** Scheduling algorithm parameters. */
    private val reviewAlgorithm: () -> ReviewAlgorithm =
        { ReviewAlgorithm.DEFAULT },
    /**
     * Yields the stored daily word ids for (date, kind); kind null means every kind.
     */
    private val dailyWordIds: suspend (date: String, kind: String?) -> List<Long> =
        DailyWordIdsLookup(db),
) {
    private val wordDao = db.wordDao()
    private val progressDao = db.progressDao()
    private val dateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME

    companion object {
        /**
         * A CORRECT or SYNONYM verdict always counts as correct; any other verdict counts only
         * when quality is 3 or more, so a WRONG verdict with quality 3 still passes.
         *
         * 判断本次作答是否计入正确数。类型化预测声明为达标时计入；
         * 旧路径按评分阈值计入。按钮自评完全交给 rating。
         * 是否把本次答案算作"对":CORRECT、SYNONYM 或 quality≥3 都算对。
         */
        internal fun countsAsCorrect(verdict: ReviewVerdict, quality: Int): Boolean {
            return verdict == ReviewVerdict.CORRECT ||
                verdict == ReviewVerdict.SYNONYM ||
                quality >= 3
        }
    }

    suspend fun getWordsByLevel(level: String, limit: Int = 50, offset: Int = 0): List<Word> {
        return wordDao.getWordsByLevel(level, limit, offset)
    }

    suspend fun getWordById(id: Long): Word? {
        return wordDao.getWordById(id)
    }

    suspend fun getWordsByIds(ids: List<Long>): List<Word> {
        if (ids.isEmpty()) return emptyList()
        // Re-keying by id lets the result follow the order of the input ids. Ids with no row are
        // dropped, and a repeated id yields its word again.
        val words = wordDao.getWordsByIdsSorted(ids).associateBy { it.id }
        return ids.mapNotNull { words[it] }
    }

    suspend fun getWordCountByLevel(level: String): Int {
        return wordDao.getWordCountByLevel(level)
    }

    suspend fun getTotalWordCount(): Int {
        return wordDao.getTotalWordCount()
    }

    suspend fun getStudyWords(level: String, excludeIds: List<Long> = emptyList(), limit: Int = 20): List<Word> {
        return wordDao.getStudyWords(level, excludeIds, limit)
    }

    // ===== 阅读题干扰混淆：同级、共享汉字、避开同读音假名 =====
    suspend fun getReadingDistractors(word: Word, limit: Int = 3): List<Word> {
        val kanji = word.kanji ?: return emptyList()
        // A word whose kanji equals its kana has no separate kanji reading to test.
        if (kanji == word.kana) return emptyList()
        // Only characters in the CJK Unified Ideographs block, U+4E00 to U+9FFF, count as shared
        // kanji.
        val chars = kanji.filter { it.code in 0x4E00..0x9FFF }.toSet()
        val pool = wordDao.getRandomWords(word.jlptLevel, word.id, 200)
            .filter { it.kanji != null && it.kana != word.kana }
        // Words sharing a kanji come first, closest in length first; for 学生, the word 学校 has a
        // length difference of 0.
        val shared = pool.filter { w -> w.kanji!!.any { c -> c in chars } }
            .sortedBy { w -> abs(w.kanji!!.length - word.kanji!!.length) }
        val rest = pool.sortedBy { w -> abs(w.kanji!!.length - word.kanji!!.length) }
        val out = mutableListOf<Word>()
        for (w in shared + rest) {
            // Skipping any kana already chosen keeps every option's reading distinct, and it also
            // stops words that appear in both lists from being added twice.
            if (out.none { it.kana == w.kana }) out += w
            if (out.size >= limit) break
        }
        return out
    }

    /** 该词的用例；查询失败时返回空列表. */
    suspend fun getUsageItems(wordId: Long): List<WordUsageItem> =
        runCatching { wordDao.getUsageItems(wordId) }
            .onFailure { if (it is CancellationException) throw it }
            .getOrDefault(emptyList())

    suspend fun getNewWordIds(level: String, limit: Int = 100): List<Long> {
        return wordDao.getNewWordIds(level, limit)
    }

    suspend fun getAdaptiveStudyQueue(level: String, targetAccuracy: Double = 0.7, limit: Int = 20): List<Word> {
        return wordDao.getAdaptiveStudyQueue(level, targetAccuracy, limit)
    }

    /*
     * Serves word data to callers, mostly by forwarding to WordDao. It also builds one raw SQL query
     * for words that have a tip, and assembles a WordDetail from several DAO lookups. Homophone lookup
     * passes through Homophones, which decides whether the word qualifies, normalizes its kana and
     * ranks the candidates. The DAO is the only state held.
     */
    suspend fun getVerbsByLevel(level: String, limit: Int = 200): List<Word> =
        wordDao.getVerbsByLevel(level, limit)

    /** Words that come with a Chinese-learner tip (chinese_trap), optionally for one level.
     *  `level` null/blank = all levels. Ordered by sort_order. */
    suspend fun getChineseTrapWords(level: String? = null, limit: Int = 200): List<Word> {
        val sql = buildString {
            append("SELECT * FROM words")
            // The TRIM check drops tips made only of spaces. The level placeholder comes before
            // LIMIT, so the argument array must list the level first.
            if (!level.isNullOrBlank()) append(" WHERE jlpt_level = ? AND chinese_trap IS NOT NULL AND TRIM(chinese_trap) != ''")
            else append(" WHERE chinese_trap IS NOT NULL AND TRIM(chinese_trap) != ''")
            append(" ORDER BY sort_order LIMIT ?")
        }
        // The argument order matches the placeholders. For example, level "N3" with limit 200
        // gives [N3, 200], and a null or blank level gives [200].
        val args = if (level.isNullOrBlank()) arrayOf<Any?>(limit) else arrayOf<Any?>(level, limit)
        return wordDao.searchWordsRaw(RawSqlite.rawQuery(sql, args))
    }

    suspend fun getHomophones(kana: String, excludeId: Long): List<Word> =
        if (kana.isBlank()) emptyList() else wordDao.getWordsByKana(kana, excludeId)

    /** 做题「同音词」提示区：返回已排好序的 [HomophoneRow] 列表（可能为空）。
     *  [Homophones.appliesTo] 不成立时返回空；候选按 [Homophones.normalizeKana] 处理后的 kana
     *  查询（排除当前词条 id），排序交给 [Homophones.rank]。 */
    suspend fun homophoneSection(word: Word, targetLevel: String?): List<HomophoneRow> {
        if (!Homophones.appliesTo(word.kanji, word.kana)) return emptyList()
        val sKana = Homophones.normalizeKana(word.kana)
        val candidates = wordDao.homophoneCandidates(sKana, word.id)
        return Homophones.rank(word.kanji, candidates, targetLevel)
    }

    suspend fun getWordDetail(wordId: Long): WordDetail? {
        // An unknown id returns null before any dependent lookup runs.
        val word = wordDao.getWordById(wordId) ?: return null
        val meanings = wordDao.getMeanings(wordId)
        val examples = wordDao.getExamples(wordId)
        val relations = wordDao.getRelations(wordId)
        // With no relations, the batch lookup is skipped. Otherwise each relation's relatedWordId
        // is fetched.
        val relatedWords = if (relations.isEmpty()) emptyList()
            else wordDao.getWordsByIds(relations.map { it.relatedWordId })
        return WordDetail(word, meanings, examples, relations, relatedWords)
    }

    /*
     * Builds WordDetail views for words by batch-loading their meanings, examples and relations
     * through WordDao, then grouping the rows per word in memory. The today methods choose the words
     * by the current local date and hand them to the detail lookup.
     */
    suspend fun getWordDetails(wordIds: List<Long>): List<WordDetail> {
        // An empty id list returns at once without touching the DAO; otherwise the method makes at
        // most five DAO calls whatever the list size.
        if (wordIds.isEmpty()) return emptyList()

        // Batch fetch all related data
        val words = wordDao.getWordsByIds(wordIds)
        val allMeanings = wordDao.getMeaningsBatch(wordIds)
        val allExamples = wordDao.getExamplesBatch(wordIds)
        val allRelations = wordDao.getRelationsBatch(wordIds)

        // Group by word ID
        val meaningsByWord = allMeanings.groupBy { it.wordId }
        val examplesByWord = allExamples.groupBy { it.wordId }
        val relationsByWord = allRelations.groupBy { it.wordId }

        // Batch fetch all related words (for relations)
        val allRelatedWordIds = allRelations.map { it.relatedWordId }.distinct()
        val allRelatedWords = if (allRelatedWordIds.isNotEmpty()) {
            wordDao.getWordsByIds(allRelatedWordIds)
        } else {
            emptyList()
        }
        val relatedWordsMap = allRelatedWords.associateBy { it.id }

        // Build WordDetail for each word
        return words.map { word ->
            val relations = relationsByWord[word.id] ?: emptyList()
            WordDetail(
                word = word,
                meanings = meaningsByWord[word.id] ?: emptyList(),
                examples = examplesByWord[word.id] ?: emptyList(),
                relations = relations,
                relatedWords = relations.mapNotNull { relatedWordsMap[it.relatedWordId] }
            )
        }
    }

    suspend fun getTodayFocusWordDetail(): WordDetail? {
        val today = getTodayStudiedWords()
        // 取今日第一个词的详情
        return today.firstOrNull()?.let { getWordDetail(it.id) }
    }

    suspend fun getTodayStudiedWords(): List<Word> {
        // 最多取 60 个重点词
        return getWordsOnDate(LocalDate.now(), kind = null).take(60)
    }

    /**
     * Unlike getTodayStudiedWords, this passes kind "learned" and applies no 60-word cap.
     */
    suspend fun getTodayLearnedWordsForTest(): List<Word> = getWordsOnDate(LocalDate.now(), kind = "learned")

    /*
     * Loads the words scheduled for a date, taking their ids from the injected lookup and ordering
     * them by per-word progress read from ProgressDao.
     */
    // Words from the daily schedule, ordered by their stored progress
    suspend fun getWordsOnDate(date: LocalDate, kind: String?): List<Word> {
        val ids = dailyWordIds(date.toString(), kind)
        // An empty schedule returns early, before any progress queries.
        if (ids.isEmpty()) return emptyList()
        // One progress query per id; the most-missed words come first, and ties go to the word
        // with fewer correct answers. Words with no progress count as 0 on both.
        val progressMap = ids.mapNotNull { id -> progressDao.getProgress(id)?.let { id to it } }.toMap()
        return getWordsByIds(ids).sortedWith(
            WordsOnDateCorrectThenBy(WordsOnDateIncorrectDescending(progressMap), progressMap)
        )
    }

    /*
     * Builds raw SQL for the DAO's raw-query method, passing every value derived from user input as a
     * bound argument.
     */
    suspend fun searchWords(query: String, limit: Int = 20, offset: Int = 0): List<Word> {
        // A non-positive limit returns empty without querying; a negative offset is later raised
        // to zero.
        if (limit <= 0) return emptyList()

        val normalized = Normalizer.normalize(query, Normalizer.Form.NFKC)
        // Only letters, digits and whitespace are kept, so quotes, asterisks, % and _ never reach
        // the MATCH string or the LIKE patterns.
        val clean = buildString {
            normalized.codePoints().forEach { codePoint ->
                if (Character.isLetterOrDigit(codePoint) || Character.isWhitespace(codePoint)) {
                    appendCodePoint(codePoint)
                }
            }
        }.trim()
        if (clean.isBlank()) return emptyList()

        // Katakana and hiragana blocks lie 0x60 code points apart
        val hiragana = clean.map { if (it in 'ァ'..'ヶ') it - 0x60 else it }.joinToString("")
        val katakana = clean.map { if (it in 'ぁ'..'ゖ') it + 0x60 else it }.joinToString("")
        // For "カナ" this gives ["かな", "カナ"]; sorting fixes the order the placeholders are bound in.
        val forms = listOf(clean, hiragana, katakana).distinct().sorted()
        val exactPlaceholders = forms.joinToString(",") { "?" }
        // Exact matches rank 0, prefix matches 1, the rest 2.
        val rank = "CASE WHEN w.kanji IN ($exactPlaceholders) OR w.kana IN ($exactPlaceholders) THEN 0 WHEN ${forms.joinToString(" OR ") { "w.kanji LIKE ? OR w.kana LIKE ?" }} THEN 1 ELSE 2 END"
        // Bound in the order the placeholders appear in the CASE expression
        val rankArgs = forms + forms + forms.flatMap { term -> listOf("$term%", "$term%") }

        // Each form becomes a quoted prefix term, e.g. "かな"* OR "カナ"*.
        val ftsQuery = forms.joinToString(" OR ") { "\"$it\"*" }
        // Ties are broken by full-text relevance, then by id.
        val ftsSql = "SELECT w.* FROM words w JOIN words_fts fts ON fts.rowid=w.id WHERE words_fts MATCH ? ORDER BY $rank, rank, w.id LIMIT ? OFFSET ?"

        return try {
            wordDao.searchWordsRaw(RawSqlite.rawQuery(
                ftsSql,
                (listOf<Any>(ftsQuery) + rankArgs + listOf(limit, offset.coerceAtLeast(0))).toTypedArray()
            ))
        } catch (throwable: Exception) {
            // Fall back to a plain LIKE scan when the full-text query fails
            currentCoroutineContext().ensureActive()
            // If the coroutine was cancelled, ensureActive rethrows, so cancellation does not fall
            // through to the LIKE scan.
            val where = forms.joinToString(" OR ") { "w.kanji LIKE ? OR w.kana LIKE ? OR w.primary_meaning LIKE ? OR w.romaji LIKE ?" }
            // Four substring patterns per form, one for each LIKE in the WHERE clause.
            val searchPatterns = forms.flatMap { term -> List(4) { "%$term%" } }
            val sql = "SELECT w.* FROM words w WHERE $where ORDER BY $rank, w.id LIMIT ? OFFSET ?"
            wordDao.searchWordsRaw(RawSqlite.rawQuery(sql, (searchPatterns + rankArgs + listOf<Any>(limit, offset.coerceAtLeast(0))).toTypedArray()))
        }
    }

    suspend fun findWordWithReading(text: String, reading: String): Word? {
        // Ties go to the lowest sort_order, then id; null is returned when nothing matches.
        val sql = "SELECT * FROM words WHERE (kanji = ? OR kana = ?) AND kana = ? ORDER BY sort_order, id LIMIT 1"
        return wordDao.searchWordsRaw(RawSqlite.rawQuery(sql, arrayOf(text.trim(), text.trim(), reading.trim()))).firstOrNull()
    }

    /*
     * Looks up words through WordDao for exact and longest-substring matches, and passes progress
     * lookups through to ProgressDao.
     */
    suspend fun findWordExact(text: String, posFilter: String? = null): Word? {
        val q = text.trim()
        // Blank input returns null without querying.
        if (q.isBlank()) return null
        val sql = buildString {
            append("SELECT * FROM words\n")
            append("WHERE (kanji = ? OR kana = ?)")
            // This placeholder and the third bound argument below hang on the same blank check, so
            // they stay in step.
            if (!posFilter.isNullOrBlank()) append(" AND part_of_speech LIKE ?")
            append(" ORDER BY sort_order LIMIT 1")
        }
        val args = if (!posFilter.isNullOrBlank()) {
            // The trimmed text fills both kanji and kana placeholders; posFilter "noun" binds as
            // "%noun%".
            arrayOf<Any>(q, q, "%$posFilter%")
        } else {
            arrayOf<Any>(q, q)
        }
        val query = RawSqlite.rawQuery(sql, args)
        return wordDao.searchWordsRaw(query).firstOrNull()
    }

    /**
     * 从指定位置开始，尝试最长子串查词（简化版 longest-match）。
     */
    suspend fun longestMatchFrom(
        text: String,
        start: Int,
        maxLen: Int = 8,
    ): Word? {
        if (start !in text.indices) return null
        // For text length 5, start 2, maxLen 8, lengths run from 3 down to 1.
        val end = minOf(maxLen, text.length - start)
        // Longer candidates are tried first, so the longest match wins.
        for (len in end downTo 1) {
            val cand = trimPunctuation(text.substring(start, start + len))
            if (cand.isBlank()) continue
            val word = findWordExact(cand)
            if (word != null) return word
        }
        return null
    }

    suspend fun getProgress(wordId: Long): GuestWordProgress? = progressDao.getProgress(wordId)

    /*
     * Records one answered review of a word: it reads the stored progress row, either keeps the
     * existing schedule or reschedules with SM-2 or FSRS, updates the correct and incorrect tallies,
     * upserts the row, and logs before and after state snapshots. Data flows from
     * ProgressDao.getProgress, through the chosen calculator, into a new GuestWordProgress for
     * upsertSchedule, then into insertReviewLog. Timestamps are stored as strings, and the same
     * injected formatter both parses and writes them.
     *
     * The speed gate and algorithm are supplied as functions and read on every updateProgress call, so
     * a changed setting applies to the next review without rebuilding the repository.
     */
    /**
     * 更新单词学习进度（SM-2 或 FSRS 算法）
     *
     * @param wordId 单词ID
     * @param rating 用户评分
     * @param context 本次作答的上下文
     */
    internal suspend fun updateProgress(
        wordId: Long,
        rating: ReviewRating,
        context: ReviewContext = ReviewContext(),
    ) {
        // 获取当前单词的进度数据
        val current = progressDao.getProgress(wordId)

        // Quality feeds the SM-2 calculator and the quality >= 3 fallback in countsAsCorrect.
        val quality = rating.quality

        // 使用当前进度或默认值
        val currentEF = current?.easeFactor ?: 2.5
        // With no stored row the word starts as a fresh card with ease 2.5, interval 0 and zero
        // repetitions.
        val currentInterval = current?.intervalDays ?: 0
        val currentReps = current?.repetitions ?: 0

        val currentCorrect = current?.correctCount ?: 0
        val currentIncorrect = current?.incorrectCount ?: 0

        // 获取速度门配置
        val (speedGateEnabled, speedGateThresholdMs) = speedGateConfig()

        // 调用算法计算新的进度
        val nowInstant = Instant.now()
        // A client answer time later than the current time is clamped to now. For example, an
        // answer stamped five minutes ahead is scheduled from now.
        val answeredInstant = minOf(context.answeredAt ?: nowInstant, nowInstant)
        val last = current?.lastReviewedAt?.let {
            // An unparseable lastReviewedAt becomes null instead of throwing, and null is then
            // passed to elapsedDays.
            runCatching { LocalDateTime.parse(it, dateTimeFormatter) }.getOrNull()
        }
        val scheduleNow = LocalDateTime.ofInstant(answeredInstant, ZoneId.systemDefault())
        // If a timestamped answer is earlier than the last review, for example one delivered late,
        // scheduling starts from the last review time so it never moves backwards. Without
        // answeredAt, scheduleNow is already the current time.
        val correctedScheduleNow = if (context.answeredAt != null && last != null && last > scheduleNow) last else scheduleNow
        val newStatus: String
        val newEF: Double
        val newInterval: Int
        val newRepetitions: Int
        val newStability: Double?
        val newDifficulty: Double?
        val algorithm = reviewAlgorithm()
        // The same version tag goes into both state snapshots and the log entry.
        val schedulerVersion = if (algorithm == ReviewAlgorithm.FSRS) "fsrs5-default" else "sm2"
        // The snapshot is taken from the stored values before anything changes, using the
        // corrected schedule time.
        val stateBefore = reviewStateJson(
            current?.stability, current?.difficulty, currentEF, currentInterval, currentReps,
            current?.status ?: "new", current?.nextReviewAt, current?.lastReviewedAt, schedulerVersion, correctedScheduleNow
        )
        // 无作答时间且可保留原调度时，不重新排期
        val schedulerSkipped = context.answeredAt == null && keepsSchedule(current, rating, correctedScheduleNow)
        // Keeping the schedule needs an existing row. When current is null, the algorithm runs
        // even if schedulerSkipped is true.
        if (schedulerSkipped && current != null) {
            newStatus = current.status
            newEF = current.easeFactor
            newInterval = current.intervalDays
            newRepetitions = current.repetitions
            newStability = current.stability
            newDifficulty = current.difficulty
        } else if (algorithm == ReviewAlgorithm.FSRS) {
            // A stored FSRS card is reused. Otherwise one is built from the SM-2 fields, so words
            // first studied under SM-2 keep their history.
            val fsrsCard = current?.fsrsCard
                ?: FSRSScheduler.cardFromLegacy(currentEF, currentInterval, currentReps)
            val fsrs = FSRSScheduler.schedule(
                grade = FSRSGrade.from(rating),
                card = fsrsCard,
                elapsedDays = FSRSScheduler.elapsedDays(last, correctedScheduleNow),
                repetitions = currentReps,
                avgResponseMs = current?.avgResponseMs,
                speedGateEnabled = speedGateEnabled,
                speedThresholdMs = speedGateThresholdMs
            )
            newStatus = fsrs.status
            newEF = fsrs.easeFactor
            newInterval = fsrs.intervalDays
            newRepetitions = fsrs.repetitions
            newStability = fsrs.card.stability
            newDifficulty = fsrs.card.difficulty
        } else {
            val result = SpacedRepetitionCalculator.calculate(
                quality = quality,
                easeFactor = currentEF,
                intervalDays = currentInterval,
                repetitions = currentReps,
                avgResponseMs = current?.avgResponseMs,
                speedGateEnabled = speedGateEnabled,
                speedThresholdMs = speedGateThresholdMs
            )
            newStatus = result.status
            newEF = result.easeFactor
            newInterval = result.intervalDays
            newRepetitions = result.repetitions
            // SM-2 does not use stability and difficulty, so they are saved as null.
            newStability = null
            newDifficulty = null
        }

        // A kept schedule preserves both stored timestamps. Otherwise the next review is the
        // corrected time plus the interval; for example, interval 3 gives three days after
        // correctedScheduleNow.
        val normalizedLastReviewedAt = if (schedulerSkipped) current?.lastReviewedAt else correctedScheduleNow.format(dateTimeFormatter)
        val newNextReview = if (schedulerSkipped) current?.nextReviewAt else correctedScheduleNow.plusDays(newInterval.toLong()).format(dateTimeFormatter)
        val resolvedVerdict = context.resolvedVerdict(rating)
        // The tallies are updated even when the schedule is kept, so exactly one of the two
        // counters grows on every call.
        val isCorrect = countsAsCorrect(resolvedVerdict, quality)
        val updatedCorrectCount = if (isCorrect) currentCorrect + 1 else currentCorrect
        val updatedIncorrectCount = if (!isCorrect) currentIncorrect + 1 else currentIncorrect

        // 构建更新后的进度对象
        val updated = GuestWordProgress(
            id = current?.id ?: 0,
            wordId = wordId,
            status = newStatus,
            easeFactor = newEF,
            intervalDays = newInterval,
            repetitions = newRepetitions,
            nextReviewAt = newNextReview,
            correctCount = updatedCorrectCount,
            incorrectCount = updatedIncorrectCount,
            isFavorite = current?.isFavorite ?: false,
            note = current?.note,
            lastReviewedAt = normalizedLastReviewedAt,
            avgResponseMs = current?.avgResponseMs,
            difficultyScore = current?.difficultyScore,
            lastMode = current?.lastMode,
            stability = newStability,
            difficulty = newDifficulty,
            selfAssessed = if (schedulerSkipped) current?.selfAssessed ?: false else false,
            totalReps = (current?.totalReps ?: 0) + 1
        )

        // The id is 0 when no row exists, and the stored id otherwise.
        progressDao.upsertSchedule(updated)
        val stateAfter = reviewStateJson(newStability, newDifficulty, newEF, newInterval, newRepetitions, newStatus, newNextReview, normalizedLastReviewedAt, schedulerVersion, correctedScheduleNow)
        // The final argument is true only when a scheduler actually ran.
        insertReviewLog(wordId, rating, context, stateBefore, stateAfter, schedulerVersion, answeredInstant, !schedulerSkipped)
    }

    /*
     * Routes a practice answer either through the scheduler or into a log-only record, depending on
     * the word's stored progress status. It also previews the next interval for each rating, marks
     * unseen words as suspected known, and passes word-selection queries straight to WordDao. Both the
     * speed-gate settings and the review algorithm are read through lambdas on every call, so a change
     * to either applies to the next call.
     */
    // Already-studied words go through the scheduler; unseen ones only get a review log entry.
    internal suspend fun recordPracticeAnswer(wordId: Long, rating: ReviewRating, context: ReviewContext): Boolean {
        // The Boolean tells the caller whether the schedule was updated (true) or the answer was
        // only logged (false).
        return if (hasStudied(wordId)) {
            updateProgress(wordId, rating, context)
            true
        } else {
            recordReviewLogOnly(wordId, context, rating)
            false
        }
    }

    suspend fun hasStudied(wordId: Long): Boolean {
        val progress = progressDao.getProgress(wordId) ?: return false
        // A missing progress row counts as unstudied, and so do the statuses "new" and
        // "suspected_known"; every other status counts as studied.
        return progress.status != "new" && progress.status != "suspected_known"
    }

    // ─── 算法 ───
    suspend fun previewIntervalDays(wordId: Long): Map<ReviewRating, Int> {
        // The preview gets null progress when no row exists yet, and it uses the speed-gate pair
        // as it stands at this call.
        val (speedGateEnabled, speedThresholdMs) = speedGateConfig()
        return ReviewIntervalPreview.intervalDays(
            progressDao.getProgress(wordId), reviewAlgorithm(), speedGateEnabled, speedThresholdMs
        )
    }

    fun keepsSchedule(current: GuestWordProgress?, rating: ReviewRating, at: LocalDateTime): Boolean =
        ReviewIntervalPreview.keepsSchedule(current, rating, at)

    suspend fun getWeakestWords(level: String, limit: Int = 5) = wordDao.getWeakestWords(level, limit)
    suspend fun getStudiedWordsRandom(level: String, limit: Int) = wordDao.getStudiedWordsRandom(level, limit)
    suspend fun getRandomWordsExcluding(level: String, excludeIds: List<Long>, limit: Int) =
        wordDao.getRandomWordsExcluding(level, excludeIds, limit)

    // Logs the answer with identical before/after state, leaving the schedule untouched.
    internal suspend fun recordReviewLogOnly(wordId: Long, context: ReviewContext, rating: ReviewRating) {
        val old = progressDao.getProgress(wordId)
        val algo = reviewAlgorithm()
        // FSRS is labelled "fsrs5-default", and every other algorithm falls back to "sm2".
        val schedulerVersion = if (algo == ReviewAlgorithm.FSRS) "fsrs5-default" else "sm2"
        // With no progress row, the snapshot uses defaults (ease 2.5, interval 0, repetitions 0,
        // status "new"), and the same JSON is passed below as both the before and after state.
        val stateJson = reviewStateJson(
            stability = old?.stability,
            difficulty = old?.difficulty,
            easeFactor = old?.easeFactor ?: 2.5,
            intervalDays = old?.intervalDays ?: 0,
            repetitions = old?.repetitions ?: 0,
            status = old?.status ?: "new",
            dueAt = old?.nextReviewAt,
            lastReviewedAt = old?.lastReviewedAt,
            algorithm = schedulerVersion,
        )
        val now = Instant.now()
        // The answer time is never later than now, so a null or future answeredAt becomes the
        // current instant.
        val occurredAt = minOf(context.answeredAt ?: now, now)
        insertReviewLog(wordId, rating, context, stateJson, stateJson, schedulerVersion, occurredAt, false)
    }

    suspend fun markSuspectedKnown(ids: List<Long>) {
        ids.forEach { id ->
            val existing = progressDao.getProgress(id)
            // Only missing or "new" rows are changed, so studied words keep their status; a
            // repeated id is skipped on its second pass because it is then "suspected_known".
            if (existing == null || existing.status == "new") {
                val progress = existing ?: GuestWordProgress(wordId = id)
                progressDao.upsertProgress(progress.copy(status = "suspected_known"))
            }
        }
    }

    /*
     * Tracks a guest's progress per word through ProgressDao, moving words flagged as suspected known
     * either into mastery or back to new. Each method reads the stored row, or starts from a fresh
     * GuestWordProgress when none exists, writes an updated copy, and then passes a review context and
     * rating to recordReviewLogOnly. Dates are stored as strings produced by the injected
     * DateTimeFormatter.
     */
    /**
     * Makes one DAO lookup per id and keeps only ids whose stored status is "suspected_known". Ids
     * with no row are dropped, and duplicates collapse in the set, so [1, 1, 2] with only 1
     * flagged gives {1}.
     */
    suspend fun filterSuspectedKnown(ids: List<Long>): Set<Long> {
        if (ids.isEmpty()) return emptySet()
        return ids.filter { id ->
            val p = progressDao.getProgress(id)
            p?.status == "suspected_known"
        }.toSet()
    }

    internal suspend fun resolveSuspectedKnown(wordId: Long, known: Boolean, latencyMs: Int, context: ReviewContext) {
        val entity = progressDao.getProgress(wordId) ?: GuestWordProgress(wordId = wordId)
        val now = LocalDateTime.now()
        // Only a quick "known" answer confirms the word as mastered
        val isConfirmed = known && latencyMs < 3000
        // The threshold is strict: a known answer at 2999 ms confirms the word, but one at 3000 ms
        // does not.
        if (isConfirmed) {
            val updated = entity.copy(
                status = "mastered", intervalDays = 60, repetitions = maxOf(entity.repetitions, 3),
                nextReviewAt = now.plusDays(60).format(dateTimeFormatter), lastReviewedAt = now.format(dateTimeFormatter),
                selfAssessed = true, totalReps = entity.totalReps + 1, correctCount = entity.correctCount + 1
            )
            progressDao.upsertProgress(updated)
        } else if (entity.status == "suspected_known") {
            progressDao.upsertProgress(entity.copy(status = "new"))
        }
        val passed = isConfirmed
        // A PLACEMENT entry is logged on both paths: CORRECT with EASY when confirmed, otherwise
        // WRONG with AGAIN.
        recordReviewLogOnly(wordId, context.copy(questionType = ReviewQuestionType.PLACEMENT, latencyMs = latencyMs, verdict = if (passed) ReviewVerdict.CORRECT else ReviewVerdict.WRONG), if (passed) ReviewRating.EASY else ReviewRating.AGAIN)
    }

    /**
     * Applies the same mastered fields with no check, then logs a DETAIL entry as CORRECT with
     * EASY.
     */
    internal suspend fun markMastered(wordId: Long, context: ReviewContext = ReviewContext()) {
        val entity = progressDao.getProgress(wordId) ?: GuestWordProgress(wordId = wordId)
        val now = LocalDateTime.now()
        progressDao.upsertProgress(entity.copy(status = "mastered", intervalDays = 60, repetitions = maxOf(entity.repetitions, 3), nextReviewAt = now.plusDays(60).format(dateTimeFormatter), lastReviewedAt = now.format(dateTimeFormatter), selfAssessed = true, totalReps = entity.totalReps + 1, correctCount = entity.correctCount + 1))
        recordReviewLogOnly(wordId, context.copy(questionType = ReviewQuestionType.DETAIL, verdict = ReviewVerdict.CORRECT), ReviewRating.EASY)
    }

    /*
     * Records one review answer. It finds or creates the memory unit for the word and dimension, then
     * inserts a ReviewLogEntry stamped with user, device, platform, sequence and scheduler data. For a
     * wrong answer with a diagnostic error type, it also passes the error to the intervention store.
     * The unit must exist before the log row is written, because the row stores its id.
     */
    private suspend fun insertReviewLog(
        wordId: Long,
        rating: ReviewRating,
        context: ReviewContext,
        stateBefore: String,
        stateAfter: String,
        schedulerVersion: String,
        occurredAt: Instant,
        schedulerApplied: Boolean,
    ) {
        // A null dimension falls back to "recognition", so the unit lookup, the new unit and the
        // log row all use the same key.
        val dimension = context.dimension?.rawValue ?: "recognition"
        val logDao = db.reviewLogDao()
        // 没有记忆单元时先建一个,再重新查询其 id
        val unitId = logDao.unitId(wordId, dimension) ?: run {
            val unit = MemoryUnit(
                id = UUID.randomUUID().toString(),
                contentId = wordId,
                dimension = dimension,
                createdAt = OffsetDateTime.now().toString()
            )
            logDao.insertUnit(unit)
            // The id is read back after the insert, so the stored id is the one the table holds
            // for this word and dimension. The generated id is used only if that lookup still
            // returns null.
            logDao.unitId(wordId, dimension) ?: unit.id
        }
        // The AppContainer singleton supplies the identity, device, platform, app version and
        // sequence source for the row.
        val scope = AppContainer.instance
        // rawRating keeps the raw quality, while normalizedRating stores its FSRSGrade mapping.
        // occurredAt is written as an offset string in the system time zone.
        logDao.insert(ReviewLogEntry(
            uuid = java.util.UUID.randomUUID().toString(),
            userId = scope.authService.currentUserId,
            deviceId = scope.authService.deviceIdentifier,
            platform = scope.context.platformName,
            clientSeq = nextReviewLogSeq(scope),
            memoryUnitId = unitId,
            contentId = wordId,
            dimension = dimension,
            sessionId = context.sessionId,
            clientOccurredAt = java.time.OffsetDateTime.ofInstant(occurredAt, java.time.ZoneId.systemDefault()).toString(),
            questionType = context.questionType.rawValue,
            promptRef = context.promptRef,
            userAnswer = context.userAnswer,
            correctAnswer = context.correctAnswer,
            verdict = context.resolvedVerdict(rating).rawValue,
            rawRating = rating.quality,
            normalizedRating = FSRSGrade.from(rating).value,
            surface = context.surface.rawValue,
            latencyMs = context.latencyMs,
            hintUsed = context.hintUsed,
            stateBefore = stateBefore,
            stateAfter = stateAfter,
            appVersion = scope.context.appVersionName,
            schedulerVersion = schedulerVersion,
            gradingVersion = "rating-v1",
            experimentId = context.experimentId,
            variant = context.variant,
            errorType = context.errorType?.rawValue,
            schedulerApplied = schedulerApplied
        ))
        val errorType = context.errorType
        // Intervention runs only when the error type is diagnostic and the resolved verdict is
        // WRONG.
        if (errorType != null && errorType.isDiagnostic &&
            context.resolvedVerdict(rating) == ReviewVerdict.WRONG
        ) {
            try {
                val store = com.pelrefen.japanese.service.ErrorInterventionStore(db.errorInterventionDao())
                // History comes from this word's error log, which already holds the row inserted
                // above. Reverse history comes from the confusable word's log, or an empty list
                // when there is none.
                store.recordError(
                    wordId = wordId,
                    errorType = errorType,
                    confusableWordId = context.confusableWordId,
                    history = store.historyFor(wordId),
                    historyIncludesCurrent = true,
                    reverseHistory = context.confusableWordId?.let { store.historyFor(it) }
                        .orEmpty()
                )
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so the coroutine still stops. Any other failure is only
                // logged, and the log row already inserted stays.
                throw cancelled
            } catch (error: Exception) {
                AppLog.e("WordRepository", "错误干预评估失败 word=$wordId", error)
            }
        }
    }

    /*
     * Answers review-scheduling and statistics queries over word progress, and updates each word's
     * adaptive timing and difficulty data. Queries that depend on time pass the current local time as
     * a string formatted with the injected formatter. updateAdaptiveData reads an existing progress
     * row, blends in the new response time, and writes the row back; it does nothing if the word has
     * no progress row. The favorite and mistake word lookups fetch ids from progress first, then load
     * the matching words.
     */

    // Next review-log sequence number, kept in the "settings" preferences.
    private fun nextReviewLogSeq(app: AppContainer): Long =
        ReviewLogSequence.next(app.context.prefs("settings"))

    /** Serialise a card's scheduling state as JSON. */
    private fun reviewStateJson(
        stability: Double?, difficulty: Double?, easeFactor: Double, intervalDays: Int,
        repetitions: Int, status: String, dueAt: String?, lastReviewedAt: String?,
        algorithm: String, now: LocalDateTime = LocalDateTime.now(),
    ): String = ReviewStateJson.of(
        stability, difficulty, easeFactor, intervalDays, repetitions,
        status, dueAt, lastReviewedAt, algorithm, now,
    )

    suspend fun updateAdaptiveData(wordId: Long, responseMs: Int, correct: Boolean, mode: String) {
        val current = progressDao.getProgress(wordId) ?: return
        // Moving average weighted 70/30 toward history: an old average of 2000 ms and a new
        // response of 6000 ms give 1400 + 1800 = 3200. The first response becomes the average as
        // it is.
        val newAvg = current.avgResponseMs?.let { (it * 0.7 + responseMs * 0.3).toInt() } ?: responseMs
        val totalAttempts = current.correctCount + current.incorrectCount
        // With no recorded attempts, the error rate defaults to 0.5.
        val errorRate = if (totalAttempts > 0) current.incorrectCount.toDouble() / totalAttempts else 0.5
        val timeFactor = when {
            newAvg > 5000 -> 1.0
            newAvg > 3000 -> 0.5
            else -> 0.0
        }
        // Gives a value from 0 to 1. An error rate of 0.25 and an average of 3200 ms (time factor
        // 0.5) give 0.175 + 0.15 = 0.325.
        val newDifficulty = errorRate * 0.7 + timeFactor * 0.3

        // Only the average, difficulty and mode change, so the difficulty is based on the counts
        // as they stood before this call.
        progressDao.upsertProgress(
            current.copy(
                avgResponseMs = newAvg,
                difficultyScore = newDifficulty,
                lastMode = mode
            )
        )
    }

    /**
     * A null level queries due words across all levels, and the limit caps how many ids come back.
     */
    suspend fun getReviewWordIds(limit: Int = 100, level: String? = null): List<Long> {
        val now = LocalDateTime.now().format(dateTimeFormatter)
        return if (level != null) {
            progressDao.getReviewWordIdsByLevel(now, level, limit)
        } else {
            progressDao.getReviewWordIds(now, limit)
        }
    }

    suspend fun getReviewCount(level: String? = null): Int {
        val now = LocalDateTime.now().format(dateTimeFormatter)
        return if (level != null) {
            progressDao.getReviewCountByLevel(now, level)
        } else {
            progressDao.getReviewCount(now)
        }
    }

    /**
     * Drops the excluded level and any zero counts, skips codes that JLPTLevel.fromCode cannot
     * map, and puts the largest count first. A null excluding removes no level.
     */
    suspend fun dueReviewCountsByLevel(excluding: String?): List<LevelDueCount> {
        val now = LocalDateTime.now().format(dateTimeFormatter)
        return progressDao.getDueReviewCountsByLevel(now)
            .filter { it.level != excluding && it.count > 0 }
            .mapNotNull { JLPTLevel.fromCode(it.level)?.let { level -> LevelDueCount(level, it.count) } }
            .sortedByDescending { it.count }
    }

    suspend fun getTotalMasteredCount(): Int = progressDao.getTotalMasteredCount()

    suspend fun getTotalLearnedCount(): Int = progressDao.getLearnedCount()

    suspend fun getProgressByLevel(level: String): List<GuestWordProgress> = progressDao.getProgressByLevel(level)

    suspend fun getMasteredCountByLevel(level: String): Int = progressDao.getMasteredCountByLevel(level)

    suspend fun getMasteredWordIds(): List<Long> = progressDao.getMasteredWordIds()

    suspend fun getLearnedCountByLevel(level: String): Int = progressDao.getLearnedCountByLevel(level)

    suspend fun getMistakeWordCount(): Int = progressDao.getMistakeWordCount()

    suspend fun getFavoriteWordIds(): List<Long> = progressDao.getFavoriteWordIds()

    /**
     * Skips the word query when there are no favorite ids and returns an empty list.
     */
    suspend fun getFavoriteWords(): List<Word> {
        val ids = progressDao.getFavoriteWordIds()
        return if (ids.isEmpty()) emptyList() else wordDao.getWordsByIds(ids)
    }

    suspend fun getMistakeWordIds(): List<Long> = progressDao.getMistakeWordIds()

    /**
     * Like getFavoriteWords, but it uses the mistake ids and returns an empty list when there are
     * none.
     */
    suspend fun getMistakeWords(): List<Word> {
        val ids = progressDao.getMistakeWordIds()
        return if (ids.isEmpty()) emptyList() else wordDao.getWordsByIds(ids)
    }

    suspend fun getAllProgress(): List<GuestWordProgress> = progressDao.getAllProgress()

    /*
     * Reads and updates the guest learner's per-word progress records, joining them with word records
     * where needed. The mistake ranking filters, sorts and caps the progress rows, then loads the
     * matching words in one batch. Favorite and note edits first make sure a progress row exists, then
     * update it with the current timestamp.
     */
    // ---------- 错词本 ----------

    /** 有错误的词，按错误次数降序 */
    suspend fun getMistakeWordsRanked(limit: Int = 100): List<MistakeEntry> {
        // Ties on incorrect count are broken by ascending wordId, so the order is stable. The
        // limit is applied after sorting, so it keeps only the most-missed words.
        val progressList = progressDao.getAllProgress()
            .filter { it.incorrectCount > 0 }
            .sortedWith(compareByDescending<GuestWordProgress> { it.incorrectCount }
                .thenBy { it.wordId })
            .take(limit)
        // When no word has an error, the word lookup is skipped.
        if (progressList.isEmpty()) return emptyList()

        val wordMap = wordDao.getWordsByIds(progressList.map { it.wordId }).associateBy { it.id }
        return progressList.mapNotNull { p ->
            val word = wordMap[p.wordId] ?: return@mapNotNull null
            MistakeEntry(
                word = word,
                incorrectCount = p.incorrectCount,
                isRecovered = p.correctCount >= 3 && p.status in RECOVERED_STATUSES,
                lastReviewedAt = parseReviewedAtMillis(p.lastReviewedAt),
            )
        }
    }

    /** 每个词的错误次数映射 */
    suspend fun getMistakeCountMap(): Map<Long, Int> =
        progressDao.getAllProgress()
            .filter { it.incorrectCount > 0 }
            .associate { it.wordId to it.incorrectCount }

    // ---------- 收藏 / 标记 ----------

    suspend fun toggleFavorite(wordId: Long) {
        // The row must exist before the toggle, which acts on an existing row.
        progressDao.insertProgressIfAbsent(GuestWordProgress(wordId = wordId))
        progressDao.toggleFavoriteVersioned(wordId, OffsetDateTime.now().toString())
    }

    suspend fun updateNote(wordId: Long, note: String) {
        progressDao.insertProgressIfAbsent(GuestWordProgress(wordId = wordId))
        // An empty note is stored as null.
        progressDao.setNote(wordId, note.ifEmpty { null }, OffsetDateTime.now().toString())
    }

    /*
     * Serves word lists, packs, progress notes, random picks and search to callers, mostly by passing
     * calls straight to the word DAO. Lists and packs resolve to words in two steps: fetch member ids,
     * then load those words. Rows it creates are stamped with the current time using the injected
     * formatter. Search is the full-text one above. No state is held beyond the three injected
     * collaborators.
     */
    /** All words that have a non-blank progress note, paired with the trimmed note. */
    suspend fun getWordsWithNotes(): List<Pair<Word, String>> {
        val notes = progressDao.getProgressWithNotes()
        // Returning early skips an id lookup with an empty id list.
        if (notes.isEmpty()) return emptyList()
        val wordsById = wordDao.getWordsByIds(notes.map { it.wordId }).associateBy { it.id }
        return notes.mapNotNull { note ->
            val text = note.note?.trim() ?: ""
            // A note is dropped when its trimmed text is blank or its word id is absent from the
            // loaded words.
            wordsById[note.wordId]?.takeIf { text.isNotBlank() }?.let { it to text }
        }
    }

    /** Words reviewed on [date], of any kind. */
    suspend fun getWordsReviewedOnDate(date: LocalDate): List<Word> =
        getWordsOnDate(date, null)

    suspend fun getAllWordLists(): List<WordList> = wordDao.getAllWordLists()
    suspend fun getWordListById(listId: Long): WordList? = wordDao.getWordListById(listId)

    suspend fun createWordList(name: String, icon: String?): Long {
        val now = LocalDateTime.now().format(dateTimeFormatter)
        // The new list goes after the current highest sort order, so a maximum of 4 gives 5.
        val nextOrder = wordDao.getMaxWordListSortOrder() + 1
        return wordDao.insertWordList(
            WordList(name = name, icon = icon, sortOrder = nextOrder, createdAt = now),
        )
    }

    suspend fun deleteWordList(list: WordList) {
        wordDao.deleteWordList(list)
    }

    suspend fun getWordListItemIds(listId: Long): List<Long> = wordDao.getWordListItemIds(listId)
    suspend fun getWordListItemCount(listId: Long): Int = wordDao.getWordListItemCount(listId)

    /**
     * Words come from the list's item ids, so the list's contents follow whatever
     * getWordListItemIds returns.
     */
    suspend fun getWordsForWordList(listId: Long): List<Word> =
        getWordsByIds(getWordListItemIds(listId))

    suspend fun addToWordList(listId: Long, wordId: Long) {
        // One timestamp is shared by the insert and the revive, so both record the same added
        // time.
        val now = LocalDateTime.now().format(dateTimeFormatter)
        wordDao.insertWordListItem(WordListItem(listId = listId, wordId = wordId, addedAt = now))
        // Re-adding a previously removed word revives it.
        wordDao.reviveWordListItem(listId, wordId, now)
    }

    suspend fun removeFromWordList(listId: Long, wordId: Long) {
        wordDao.removeWordListItem(listId, wordId)
    }

    // --- Word packs ---------------------------------------------------------

    suspend fun getAllPacks(): List<WordPack> = wordDao.getAllPacks()
    suspend fun getPackById(packId: Long): WordPack? = wordDao.getPackById(packId)

    suspend fun getPackWordIds(packId: Long): List<Long> = wordDao.getPackWordIds(packId)

    /**
     * Packs resolve to words the same way as lists: ids first, then the words themselves.
     */
    suspend fun getWordsForPack(packId: Long): List<Word> =
        getWordsByIds(getPackWordIds(packId))

    suspend fun getRandomWords(level: String, excludeId: Long, limit: Int = 3): List<Word> {
        return wordDao.getRandomWords(level, excludeId, limit)
    }
}
