/*
 * Chooses the practice question kind for a word according to the memory dimension and learning
 * goal, decides whether the word can yield a real question for a dimension, spaces repeat practice
 * per dimension, and assembles the question data. route makes the choice, and build calls it, then
 * reads the repository for usage sentences, random words or reading distractors; it returns null
 * whenever the caller should show a flip card instead. intervalDays, isDue and pickOrder handle
 * scheduling: isDue expects review rows newest first, and pickOrder takes its due check and
 * last-answer lookup as caller-supplied functions. The object keeps no state of its own.
 */
package com.pelrefen.japanese.service

import com.pelrefen.japanese.data.db.dao.ReviewLogDimensionRow
import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.data.db.entity.WordUsageItem
import com.pelrefen.japanese.data.db.entity.displayWithReading
import com.pelrefen.japanese.data.repository.WordRepository
import com.pelrefen.japanese.domain.model.ErrorType
import com.pelrefen.japanese.domain.model.LearningGoal
import com.pelrefen.japanese.domain.model.MemoryDimension
import com.pelrefen.japanese.domain.model.WordDetail
import java.time.Duration
import java.time.OffsetDateTime

/**
 * 按记忆维度（及学习目标）把一张卡路由成具体的练习题型，并做「可出题性」校验。
 *
 * 纯函数部分（canProduce / route）不碰 DAO，可离线单测；选项构造（build）需读库，由调用方传入 WordRepository。
 */
object QuestionRouter {

    /** 选择题选项个数（含正确项）。 */
    const val CHOICE_COUNT = 4

    /** 单维度复习间隔（天）的上限。 */
    const val MAX_DIMENSION_INTERVAL_DAYS = 30

    /** 用法题至少需要的错误例句数。 */
    const val MIN_USAGE_WRONG = 3

    fun route(dimension: MemoryDimension, goal: LearningGoal, detail: WordDetail): RoutedQuestionKind {
        // A dimension outside the goal's own dimension set always falls back to FLIP, before any
        // per-dimension rule is checked.
        if (dimension !in goal.dimensions) return RoutedQuestionKind.FLIP
        val w = detail.word
        return when (dimension) {
            MemoryDimension.RECOGNITION -> RoutedQuestionKind.FLIP
            MemoryDimension.LISTENING -> RoutedQuestionKind.DICTATION
            // Kana-only words, and words whose kanji field equals their kana, have no reading to
            // test, so they get FLIP.
            MemoryDimension.READING ->
                if (w.kanji != null && w.kanji != w.kana) RoutedQuestionKind.READING_CHOICE else RoutedQuestionKind.FLIP
            MemoryDimension.SYNONYM -> RoutedQuestionKind.SYNONYM_CHOICE
            MemoryDimension.PRODUCTION ->
                if (goal == LearningGoal.SPEAKING) RoutedQuestionKind.PRODUCTION_SPELL else RoutedQuestionKind.FLIP
            // 上下文与写作维度回退翻卡
            MemoryDimension.CONTEXT, MemoryDimension.WRITING -> RoutedQuestionKind.FLIP
        }
    }

    /** 题目描述里的单词文本：有汉字用汉字，否则纯假名。 */
    private fun getSurface(word: Word): String = word.kanji ?: word.kana

    /** 该词在此维度是否长得出真题干。纯函数，可单测。 */
    fun canProduce(
        dimension: MemoryDimension,
        detail: WordDetail,
        goal: LearningGoal,
        hasUsageItems: Boolean = false,
    ): Boolean {
        // Unlike route, this ignores goal.dimensions, and RECOGNITION yields false even though
        // route maps it to FLIP.
        val w = detail.word
        return when (dimension) {
            MemoryDimension.RECOGNITION -> false
            MemoryDimension.LISTENING -> !w.audioUrl.isNullOrEmpty()
            MemoryDimension.READING -> w.kanji != null && w.kanji != w.kana
            // Usage sentences alone are enough, and hasUsageItems defaults to false, so callers
            // that omit it rely only on synonym relations.
            MemoryDimension.SYNONYM -> hasUsageItems || synonymDistractors(detail).isNotEmpty()
            MemoryDimension.PRODUCTION -> goal == LearningGoal.SPEAKING
            // CONTEXT 与 WRITING 不出题
            MemoryDimension.CONTEXT, MemoryDimension.WRITING -> false
        }
    }

    /** [MemoryDimension.SYNONYM]：从本词的近义词（synonym / pair）关系取干扰项词面（去重、排除本词，至多 3 个）。 */
    fun synonymDistractors(detail: WordDetail): List<String> =
        detail.relations
            .filter { it.relationType == "synonym" || it.relationType == "pair" }
            .mapNotNull { rel -> detail.relatedWords.find { it.id == rel.relatedWordId } }
            .map { getSurface(it) }
            .filter { it != getSurface(detail.word) }
            .distinct()
            .take(3)

    /**
     * 单维度调度（纯函数）：某维度该词再练的最小间隔（天）。连对 streak 次 → 间隔 2^streak（指数至多 6），
     * 上限为 [MAX_DIMENSION_INTERVAL_DAYS]。streak<=0 时为 1 天。
     */
    fun intervalDays(correctStreak: Int): Int {
        if (correctStreak <= 0) return 1
        // Worked values: streak 1 gives 2 days, 3 gives 8, 4 gives 16, and 5 gives 32, which is
        // capped to 30; every streak from 5 up yields 30.
        return minOf(MAX_DIMENSION_INTERVAL_DAYS, 1 shl minOf(correctStreak, 6))
    }

    /**
     * 单维度调度（纯函数）：该维度此刻是否该重练。[recent] 为该词该维度的记录，**最新在前**。
     * 无记录或最近一次时间无法解析 → 到期；否则须距最近一次作答满 [intervalDays]（按开头连续正确次数计）天才到期。
     */
    fun isDue(recent: List<ReviewLogDimensionRow>, now: OffsetDateTime = OffsetDateTime.now()): Boolean {
        // The first row is the most recent answer, so the caller must pass rows newest first.
        val last = recent.firstOrNull() ?: return true
        // A timestamp that cannot be parsed counts as due rather than throwing.
        val at = runCatching { OffsetDateTime.parse(last.occurredAt) }.getOrNull() ?: return true
        // Only the leading run of correct verdicts counts; correct, correct, wrong, correct gives
        // streak 2, so the interval is 4 days.
        val streak = recent.takeWhile { it.verdict == "correct" }.size
        // Days are fractional: 36 hours gives 1.5, which is still short of the 2-day interval for
        // streak 1. A timestamp later than now gives a negative value, so the word is not due.
        val daysSince = Duration.between(at, now).toMillis() / 86_400_000.0
        return daysSince >= intervalDays(streak)
    }

    /**
     * 从候选维度中保留到期者并排序：从未作答的在前，其余按最近作答时间从早到晚，再按候选原顺序。
     *
     * @param candidates      候选维度。
     * @param isDue           维度是否到期。
     * @param lastAnsweredAt  该词某维度最近一次作答时间（无记录为 null）。
     * @return 本次应练的维度；无一到期则返回空。
     */
    fun pickOrder(
        candidates: List<MemoryDimension>,
        isDue: (MemoryDimension) -> Boolean,
        lastAnsweredAt: (MemoryDimension) -> OffsetDateTime?,
    ): List<MemoryDimension> =
        candidates.withIndex()
            .filter { isDue(it.value) }   // 先保留到期者，再排序
            .sortedWith(
                compareBy<IndexedValue<MemoryDimension>> { lastAnsweredAt(it.value) != null } // 从未作答的排前
                    .thenBy { lastAnsweredAt(it.value) }                                       // 再按最近作答时间从早到晚
                    .thenBy { it.index },
            )
            .map { it.value }

    /**
     * For example, one correct item with two wrong ones fails, because three wrong sentences are
     * needed.
     */
    fun hasUsageSet(items: List<WordUsageItem>): Boolean =
        items.any { it.isCorrect } && items.count { !it.isCorrect } >= MIN_USAGE_WRONG

    fun usageChoice(items: List<WordUsageItem>): List<UsageOption>? {
        if (!hasUsageSet(items)) return null
        // One random correct sentence plus three shuffled wrong ones gives four options, and the
        // final shuffle hides the correct position.
        val correct = items.filter { it.isCorrect }.random()
        val wrong = items.filter { !it.isCorrect }.shuffled().take(3)
        return (wrong + correct).map {
            UsageOption(
                ja = it.sentenceJa,
                kana = it.sentenceKana,
                isCorrect = it.isCorrect,
                errorKind = it.errorKind,
                explanation = it.explanation,
                fix = it.fix,
            )
        }.shuffled()
    }

    /**
     * Any other kind, including null, maps to SYNONYM_CONFUSION.
     */
    fun usageErrorType(kind: String?): ErrorType = when (kind) {
        "transfer" -> ErrorType.CHINESE_TRANSFER
        "collocation" -> ErrorType.COLLOCATION
        else -> ErrorType.SYNONYM_CONFUSION
    }

    /**
     * 造题。路由为 FLIP 或 USAGE_CHOICE 时返回 null —— 调用方应回退到翻卡。
     * READING_CHOICE 的干扰读音少于 2 个时降级为 [RoutedQuestionKind.READING_SPELL]（此处直接构造，无需调用方再查）。
     */
    suspend fun build(
        dimension: MemoryDimension,
        goal: LearningGoal,
        detail: WordDetail,
        repo: WordRepository,
    ): RoutedQuestion? {
        val w = detail.word
        // route never returns USAGE_CHOICE or READING_SPELL itself; build switches SYNONYM_CHOICE
        // to a usage question and READING_CHOICE to spelling as needed.
        return when (route(dimension, goal, detail)) {
            RoutedQuestionKind.FLIP -> null

            RoutedQuestionKind.USAGE_CHOICE -> null

            RoutedQuestionKind.SYNONYM_CHOICE -> {
                // If the word has a full usage set, the question goes out as USAGE_CHOICE: the
                // choices are the Japanese sentences, and the full options, with their verdicts
                // and explanations, travel in usageOptions.
                val items = repo.getUsageItems(w.id)
                val usage = usageChoice(items)
                if (usage != null) {
                    RoutedQuestion(
                        kind = RoutedQuestionKind.USAGE_CHOICE,
                        dimension = dimension,
                        prompt = w.displayWithReading,
                        expected = ExpectedAnswer.Kanji,
                        options = usage.map { it.ja },
                        usageOptions = usage,
                    )
                } else {
                // 近义词混淆选择题：干扰项取自近义词对，不足 3 个时用同等级随机词补（均去重、不撞正确答案），再并入正确答案、洗牌
                val distractors = synonymDistractors(detail)
                // Asks for 6 random words at the same JLPT level, excluding this word's id, then
                // drops any whose surface matches the word or an existing distractor, dedups, and
                // keeps only enough to reach three distractors. If the repository returns too few,
                // the question ends up with fewer than four choices.
                val fill = if (distractors.size >= 3) emptyList() else
                    repo.getRandomWords(w.jlptLevel, w.id, 6)
                        .filter { getSurface(it) != getSurface(w) && getSurface(it) !in distractors }
                        .distinctBy { getSurface(it) }
                        .take(3 - distractors.size)
                val fillSurfaces = fill.map { getSurface(it) }
                // The correct surface is always appended, and distinct guards against a repeat
                // even when the sources overlap.
                val choices = (distractors + fillSurfaces + getSurface(w)).distinct().shuffled()
                // optionWords is keyed by surface text, not by id; when two words share a
                // surface, distinctBy keeps the first from related words, then fill, then the word
                // itself.
                RoutedQuestion(
                    kind = RoutedQuestionKind.SYNONYM_CHOICE,
                    dimension = dimension,
                    // 题干为词的主要释义，不显示词面
                    prompt = w.primaryMeaning,
                    expected = ExpectedAnswer.Kanji,
                    options = choices,
                    // 有真近义词干扰项时才标记
                    hasSynonymDistractor = distractors.isNotEmpty(),
                    optionWords = (detail.relatedWords + fill + w)
                        .filter { getSurface(it) in distractors || getSurface(it) in fillSurfaces || it.id == w.id }
                        .distinctBy { getSurface(it) }
                        .associateBy { getSurface(it) },
                )
                }
            }

            RoutedQuestionKind.READING_SPELL ->
                RoutedQuestion(RoutedQuestionKind.READING_SPELL, dimension, getSurface(w), ExpectedAnswer.Kana)

            // Requests CHOICE_COUNT - 1 = 3 readings, then removes any equal to the word's own
            // kana and any duplicate kana among the rest.
            RoutedQuestionKind.READING_CHOICE -> {
                // 干扰「读音」：不同词的真实假名，避免与正确读音撞
                val readingDistractors = repo.getReadingDistractors(w, CHOICE_COUNT - 1)
                    .filter { it.kana != w.kana }
                    .distinctBy { it.kana }
                    .take(CHOICE_COUNT - 1)
                // Two distractors still give a three-option question; zero or one downgrades to a
                // spelling question.
                if (readingDistractors.size < 2) {
                    // 干扰读音不足 => 回退拼写题，绝不出残缺选项
                    RoutedQuestion(RoutedQuestionKind.READING_SPELL, dimension, getSurface(w), ExpectedAnswer.Kana)
                } else {
                    val choices = (readingDistractors.map { it.kana } + w.kana).shuffled()
                    // 每个读音对应的词
                    val refs = (readingDistractors + w).associateBy { it.kana }
                    RoutedQuestion(
                        kind = RoutedQuestionKind.READING_CHOICE,
                        dimension = dimension,
                        prompt = getSurface(w),
                        expected = ExpectedAnswer.Kana,
                        options = choices,
                        optionWords = refs,
                    )
                }
            }

            // The stem contains no word text, so the answer must come from audio; canProduce
            // admits LISTENING only when audioUrl is non-empty.
            RoutedQuestionKind.DICTATION ->
                RoutedQuestion(RoutedQuestionKind.DICTATION, dimension, "听音频，写出假名", ExpectedAnswer.Kana)

            // The stem is the meaning, and the learner must produce the kanji form.
            RoutedQuestionKind.PRODUCTION_SPELL -> // goal == SPEAKING
                RoutedQuestion(RoutedQuestionKind.PRODUCTION_SPELL, dimension, w.primaryMeaning, ExpectedAnswer.Kanji)
        }
    }
}
