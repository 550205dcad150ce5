/*
 * Serves grammar data from the local Room database behind GrammarSource: listing, detail and
 * search read GrammarDao directly, while practice queues and rating go through GrammarRepository
 * and lesson features through GrammarLessonRepository. Level strings pass through levelNumber
 * before any query, and entities become DTOs via toDto. The learner's target level, read on each
 * call through targetLevel, sets a lower bound only when the caller gives no level. Most lesson
 * helpers wrap queries in runCatching and fall back to false, null, empty or zero, whereas list,
 * detail, search, srsOverview and rate let errors propagate.
 */
package com.pelrefen.japanese.data.exam

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.AppDatabase
import com.pelrefen.japanese.data.db.dao.GrammarClusterLink
import com.pelrefen.japanese.data.db.dao.GrammarDao
import com.pelrefen.japanese.data.db.dao.GrammarLessonDao
import com.pelrefen.japanese.data.db.entity.GrammarExampleEntity
import com.pelrefen.japanese.data.db.entity.GrammarPointEntity
import com.pelrefen.japanese.data.repository.GrammarLessonRepository
import com.pelrefen.japanese.data.repository.GrammarRepository
import com.pelrefen.japanese.service.SessionPlanner

/**
 * 语法数据源的本地实现：词典查询走 Room 语法表（[GrammarDao]），练习队列 / 评分
 * 复用 [GrammarRepository]；学习课走 [GrammarLessonRepository]。
 *
 * [onAnswered]：每次评分后回调（语法点 id，是否新学会）；默认空操作。
 */
class LocalGrammarSource(
    private val db: AppDatabase,
    private val repo: GrammarRepository = GrammarRepository(db),
    /**
     * 设置里的学习目标等级（默认 "N5"）；AppContainer 未初始化 → null。
     * 决定新语法的起始等级（[SessionPlanner.grammarStartLevel]）。
     */
    private val targetLevel: () -> String? = {
        if (AppContainer.isInitialized) AppContainer.instance.prefs("settings").getString("jlpt_target", "N5")
        else null
    },
    private val onAnswered: suspend (grammarId: Long, firstTime: Boolean) -> Unit = { _, _ -> },
) : GrammarSource {

    // Fetched once at construction, unlike lessonDao, which is looked up on every access.
    private val dao: GrammarDao = db.grammarDao()
    /** 学习课仓库（惰性）。 */
    private val lessonRepo: GrammarLessonRepository by lazy { GrammarLessonRepository(db) }

    /** 可用性探测：语法表有数据；出错 → false */
    suspend fun isAvailable(): Boolean =
        runCatching { dao.pointCount() > 0 }.getOrDefault(false)

    /** 起始等级范围内有语法点；出错 → false */
    suspend fun coversLearner(): Boolean =
        runCatching { dao.pointCount(startLevel()) > 0 }.getOrDefault(false)

    /** 学习目标等级对应的语法起始等级；未设 → null。 */
    private fun startLevel(): Int? =
        targetLevel()?.let { SessionPlanner.grammarStartLevel(it) }

    // Pages are 1-based, and perPage is forced to at least 1; for example, page 3 with perPage 10
    // reads offset 20, and a total of 25 gives pages 3.
    override suspend fun list(level: String?, page: Int, perPage: Int): GrammarListPage {
        val lv = levelNumber(level)
        val per = perPage.coerceAtLeast(1)
        val total = dao.pointCount(lv)
        // A page of 0 or less is clamped to offset 0, but the returned page field keeps the value
        // the caller passed.
        val rows = dao.points(lv, per, (page - 1).coerceAtLeast(0) * per)
        // Items carry no examples, so their examples field is null; with total 0, pages is
        // still 1.
        return GrammarListPage(
            items = rows.map { it.toDto(emptyList()) },
            total = total,
            page = page,
            perPage = per,
            pages = ((total + per - 1) / per).coerceAtLeast(1),
        )
    }

    override suspend fun detail(id: Int): GrammarPoint {
        // A missing id throws LocalGrammarNotFound rather than returning null; only detail loads
        // example sentences.
        val p = dao.point(id.toLong()) ?: throw LocalGrammarNotFound
        return p.toDto(dao.examples(p.id))
    }

    override suspend fun search(query: String, limit: Int): List<GrammarPoint> {
        val q = query.trim()
        // A blank or whitespace-only query returns an empty list without touching the database.
        if (q.isEmpty()) return emptyList()
        // The trimmed text is wrapped in % wildcards so the DAO matches it anywhere in the field.
        return dao.search("%$q%", limit).map { it.toDto(emptyList()) }
    }

    override suspend fun srsOverview(): GrammarSrsOverview {
        // Level numbers become labels by prefixing "N", so level 4 shows as "N4".
        val levels = dao.levelSummary().map {
            GrammarSrsLevel(level = "N${it.level}", levelNum = it.level, total = it.total, practiced = it.practiced)
        }
        return GrammarSrsOverview(
            levels = levels,
            due = repo.dueCount(),
            total = dao.pointCount(),
            practiced = dao.practicedCount(),
        )
    }

    /** 新语法队列；level 为 null 时跟随设置等级。 */
    override suspend fun srsQueue(level: String?, limit: Int): List<GrammarCard> {
        // For example, level null with target "N5" uses grammarStartLevel("N5") as the floor,
        // while "N3" queries level 3 with no floor.
        val lv = levelNumber(level)
        // 未指定等级 → 按设置等级给起始下限；显式等级 → 不设下限。
        val lowerBound = if (lv == null) targetLevel()?.let { SessionPlanner.grammarStartLevel(it) } else null
        // Ids that cannot be built into a card are dropped, so fewer than limit cards may come
        // back.
        return cards(repo.newGrammarIds(lv, lowerBound, limit))
    }

    // Reviews ignore the target level; only an explicit level narrows them.
    override suspend fun srsReview(level: String?, limit: Int): List<GrammarCard> =
        cards(repo.dueGrammarIds(levelNumber(level), limit = limit))

    /** 按 id 建题；建不出的跳过。 */
    suspend fun cards(ids: List<Long>): List<GrammarCard> =
        ids.mapNotNull { repo.buildCard(it) }

    // Delegates to the full overload with no answer evaluation.
    override suspend fun rate(
        grammarId: Int,
        rating: GrammarRating,
        usedHint: Boolean,
        pickedChoiceId: Int?,
    ): GrammarRateResult = rate(grammarId, rating, usedHint, pickedChoiceId, null)

    override suspend fun rate(
        grammarId: Int,
        rating: GrammarRating,
        usedHint: Boolean,
        pickedChoiceId: Int?,
        evaluation: GrammarAnswerEvaluation?,
    ): GrammarRateResult {
        // If repo.rate throws, onAnswered is never called.
        val r = repo.rate(grammarId.toLong(), rating, usedHint, pickedChoiceId, evaluation = evaluation)
        // Runs after the rating has been stored, and before the result is returned.
        onAnswered(grammarId.toLong(), r.isNewlyLearned)
        // The review count is not reported and stays null.
        return GrammarRateResult(
            grammarId = grammarId,
            status = r.status,
            intervalDays = r.intervalDays,
            nextReviewAt = r.nextReviewAt,
        )
    }

    // ── 学习课 ──

    suspend fun lessons(ids: List<Long>): Map<Int, GrammarLesson> =
        lessonRepo.lessons(ids)

    suspend fun applyClosingContrast(
        cards: List<GrammarCard>,
        lessonIds: Set<Int>,
    ): List<GrammarCard> {
        // With no lesson ids, the same list is returned unchanged.
        if (lessonIds.isEmpty()) return cards
        // Order and size are kept; a card is replaced only if its grammarId is in lessonIds, and a
        // failure or null result keeps the original card.
        return cards.map { card ->
            if (card.grammarId !in lessonIds) card
            else runCatching { lessonRepo.closingContrastCard(card) }.getOrNull() ?: card
        }
    }

    suspend fun isLearned(grammarId: Int): Boolean =
        runCatching { lessonDao.isLearned(grammarId.toLong()) }.getOrDefault(false)

    suspend fun hasLesson(grammarId: Int): Boolean =
        runCatching { lessonDao.hasLesson(grammarId.toLong()) }.getOrDefault(false)

    suspend fun audioUrl(sentence: String): String? =
        runCatching { lessonDao.audioFile(sentence) }.getOrNull()?.takeIf { it.startsWith("https://") }

    suspend fun reading(sentence: String): String? =
        runCatching { lessonDao.reading(sentence) }.getOrNull()

    // Any failure yields an empty outline.
    suspend fun outline(level: String?): List<GrammarOutlineSection> =
        runCatching { lessonRepo.outline(levelNumber(level), startLevel()) }.getOrDefault(emptyList())

    // False when the table is empty, even though no point then lacks a lesson.
    suspend fun everyPointHasLesson(): Boolean = runCatching {
        // 有语法点，且每个语法点都有课。
        dao.pointCount() > 0 && lessonDao.pointsWithoutLesson() == 0
    }.getOrDefault(false)

    suspend fun clusterDetail(clusterId: Long): GrammarClusterDetail? =
        runCatching { lessonRepo.clusterDetail(clusterId) }.getOrNull()

    // Returns the link only when the cluster has more than one member, so a point alone in its
    // cluster gives null.
    suspend fun clusterWithMates(grammarId: Int): GrammarClusterLink? =
        runCatching { lessonDao.clusterOf(grammarId.toLong()) }.getOrNull()?.takeIf { it.count > 1 }

    suspend fun lessonCounts(level: String?): Pair<Int, Int> =
        runCatching {
            val lv = levelNumber(level)
            // As in srsQueue, the start-level floor applies only when no level is given.
            val c = lessonDao.lessonCounts(lv, if (lv == null) startLevel() else null)
            // The pair is (total lessons, unlearned lessons); an error gives (0, 0).
            c.total to c.unlearned
        }.getOrDefault(0 to 0)

    private val lessonDao: GrammarLessonDao get() = db.grammarLessonDao()

    /** 实体 → DTO；空例句列表记为 null。 */
    private fun GrammarPointEntity.toDto(examples: List<GrammarExampleEntity>): GrammarPoint = GrammarPoint(
        id = id.toInt(),
        pattern = nameJa,
        meaning = shortExplanation,
        nameCn = nameCn,
        jlptLevel = jlptLevel,
        category = grammarType,
        connection = connectionPattern,
        usageNotes = usageNotes,
        detailedExplanation = detailedExplanation,
        commonMistakes = commonMistakes,
        examples = examples.takeIf { it.isNotEmpty() }?.map { e ->
            GrammarExample(
                id = e.id.toInt(),
                sentenceJa = e.sentenceJa,
                sentenceCn = e.sentenceCn,
                sentenceReading = e.sentenceReading,
                highlightStart = e.highlightStart,
                highlightEnd = e.highlightEnd,
                difficulty = 1,
                isCore = e.isCore,
            )
        },
    )

    companion object {
        /** 等级串里的数字（"N3"/"3" → 3）；null/空 → null */
        fun levelNumber(level: String?): Int? {
            if (level.isNullOrEmpty()) return null
            // Keeps every digit and joins them, so "N3" gives 3, "N" gives null, and "N1-2" gives
            // 12.
            return level.filter { it.isDigit() }.toIntOrNull()
        }
    }
}
