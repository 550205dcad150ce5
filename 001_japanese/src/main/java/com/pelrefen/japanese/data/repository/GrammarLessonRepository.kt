/*
 * Reads grammar data through two DAOs and turns rows into read-only view models: a single-point
 * lesson, a batch of lessons, a closing contrast card, an outline tree and a cluster detail.
 * `lesson` runs the point's examples through `GrammarCloze` with the stored cursor, so that it can
 * leave out the sentence the review cloze will use. `contrastQuestions` builds questions from
 * minimal-pair rows for a given pool of points, and both `closingContrastCard` and `clusterDetail`
 * call it. JSON array columns are decoded through one shared `Gson` instance, and free-text fields
 * pass through `lessonText` so that "无" counts as empty.
 */
package com.pelrefen.japanese.data.repository

import com.google.gson.Gson
import com.pelrefen.japanese.data.db.AppDatabase
import com.pelrefen.japanese.data.db.dao.NamedPoint
import com.pelrefen.japanese.data.exam.GrammarCard
import com.pelrefen.japanese.data.exam.GrammarChoice
import com.pelrefen.japanese.data.exam.GrammarClusterDetail
import com.pelrefen.japanese.data.exam.GrammarClusterDistinction
import com.pelrefen.japanese.data.exam.GrammarLesson
import com.pelrefen.japanese.data.exam.GrammarLessonContrast
import com.pelrefen.japanese.data.exam.GrammarLessonExample
import com.pelrefen.japanese.data.exam.GrammarLessonQuestion
import com.pelrefen.japanese.data.exam.GrammarOutlineCluster
import com.pelrefen.japanese.data.exam.GrammarOutlinePoint
import com.pelrefen.japanese.data.exam.GrammarOutlineSection
import com.pelrefen.japanese.domain.algorithm.GrammarCloze

/**
 * 语法「讲解」的数据读取（纯只读）。产出
 * [GrammarLesson]（单点讲解）/ [GrammarOutlineSection] 列表（大纲树）/ [GrammarClusterDetail]（簇详情）。
 */
class GrammarLessonRepository(private val db: AppDatabase) {

    /**
     * Provides lesson heads, clusters, mates, distinctions, minimal pairs, concept questions and
     * outline rows.
     */
    private val dao = db.grammarLessonDao()
    /**
     * Provides per-point examples and learning progress, including the cloze `exampleCursor`.
     */
    private val grammarDao = db.grammarDao()
    /**
     * Used only by `decodeStrings` and `decodeLongs`.
     */
    private val gson = Gson()

    /**
     * 单点完整讲解卡；不存在返回 null。最多 [LESSON_EXAMPLE_COUNT] 条代表例句，
     * 并剔除本轮复测填空会选中的那一句，避免同一句在讲解页与复测页出现两遍。
     */
    suspend fun lesson(grammarId: Long): GrammarLesson? {
        // Returns null when there is no head row, so no examples or questions are loaded for a
        // missing point.
        val head = dao.lessonHead(grammarId) ?: return null
        val candidates = grammarDao.examples(grammarId)
        val pool =
            candidates.map { GrammarCloze.ExampleInput(it.sentenceJa, it.sentenceCn, it.highlightStart, it.highlightEnd) }
        // Builds cloze items from the same examples the review page uses, so `selectForRound`
        // picks the same sentence that the review will show.
        val clozeItems = GrammarCloze.iterCloze(pool)
        // A point with no progress row starts at cursor 0.
        val cursor = grammarDao.progress(grammarId)?.exampleCursor ?: 0
        val clozeSentence = GrammarCloze.selectForRound(clozeItems, cursor)?.sentence
        // The filter runs before `take`, so two examples still remain after the cloze sentence is
        // removed. For example, with candidates A, B, C where A is the cloze sentence, the lesson
        // shows B and C.
        val examples = candidates
            .map { GrammarLessonExample(sentence = it.sentenceJa, translation = it.sentenceCn, reading = it.sentenceReading) }
            .filter { it.sentence != clozeSentence }
            .take(LESSON_EXAMPLE_COUNT)
        // 同簇已学点与本点的辨析；没有辨析记录的点跳过
        val contrasts = dao.learnedMates(head.clusterId, grammarId).mapNotNull { mate ->
            val d = dao.distinction(minOf(grammarId, mate.id), maxOf(grammarId, mate.id)) ?: return@mapNotNull null
            // The distinction is looked up with the smaller id first. For point 12 and mate 7 the
            // key is (7, 12), so one stored row serves both points. A null dimension becomes "".
            GrammarLessonContrast(relatedId = mate.id.toInt(), relatedName = mate.name, difference = d.difference, dimension = d.dimension ?: "")
        }
        // 该点的概念题：选项不足两项或答案下标越界的丢弃
        val concept = dao.conceptQuestions(grammarId).mapNotNull { q ->
            val opts = decodeStrings(q.options)
            // Malformed or null option JSON decodes to an empty list and is dropped here. So is a
            // row like options ["a","b"] with answer 2.
            if (opts.size < 2 || q.answer !in opts.indices) return@mapNotNull null
            GrammarLessonQuestion(
                id = "concept-${q.id}",
                prompt = q.question,
                options = opts,
                correct = setOf(q.answer),
                why = q.why,
            )
        }
        // Every free-text field goes through `lessonText`. The JLPT level is formatted as "N" plus
        // the number, so 3 becomes "N3".
        return GrammarLesson(
            grammarId = grammarId.toInt(),
            nameJa = head.nameJa,
            level = "N${head.jlptLevel}",
            functionName = head.functionName,
            clusterName = head.clusterName,
            explanation = head.shortExplanation,
            connection = head.connectionPattern.orEmpty(),
            nuance = lessonText(head.nuance),
            constraintSubject = lessonText(head.constraintSubject),
            constraintPredicate = lessonText(head.constraintPredicate),
            register = lessonText(head.register),
            collocation = lessonText(head.collocation),
            mistakes = lessonText(head.commonMistakes),
            examples = examples,
            contrasts = contrasts,
            clusterCommon = lessonText(head.common),
            questions = concept,
        )
    }

    /**
     * 批量取多个点的讲解：对 [lesson] 的批量薄封装，按语法点 id 建表。无讲解的剔除。
     */
    suspend fun lessons(ids: List<Long>): Map<Int, GrammarLesson> =
        ids.mapNotNull { id -> lesson(id)?.let { it.grammarId to it } }.toMap()

    /**
     * 单点复测卡之后收束的同簇辨析题卡：以原点 + 同簇其余点为池出辨析题，优先取以原点为正确项的题，
     * 否则取第一题。同簇无已学点、出不了题或定不出正确项时返回 null。新卡沿用原卡，换上题干、选项与标答。
     */
    suspend fun closingContrastCard(card: GrammarCard): GrammarCard? {
        // Card ids are Int while the DAOs take Long.
        val grammarId = card.grammarId.toLong()
        // A null name becomes "", and then only an option equal to "" counts as this point in
        // `answersWithThisPoint`.
        val nameJa = card.nameJa.orEmpty()

        /** 该题的正确项里是否含原点。 */
        fun answersWithThisPoint(q: GrammarLessonQuestion) =
            q.options.indices.any { it in q.correct && q.options[it] == nameJa }

        // Returns null when the point has no cluster.
        val clusterId = dao.clusterIdOf(grammarId) ?: return null
        val learnedMates = dao.learnedMates(clusterId, grammarId)
        // Learned mates only decide whether a card is made at all. The pool below is built from
        // `allMates`, which can include unlearned points.
        if (learnedMates.isEmpty()) return null
        // 原点 + 同簇其余点作池子
        val pool = listOf(NamedPoint(grammarId, nameJa)) + dao.allMates(clusterId, grammarId)
        // Yields nothing unless the pool has at least two distinct ids.
        val questions = contrastQuestions(clusterId, pool)
        // Prefers a question whose correct options include this point and otherwise takes the
        // first question. With no questions at all the result is null.
        val q = questions.firstOrNull { answersWithThisPoint(it) }
            ?: questions.firstOrNull() ?: return null
        // 池里找不到的选项用负数占位 id
        val choices = q.options.mapIndexed { i, name -> GrammarChoice(pool.find { it.name == name }?.id?.toInt() ?: -(i + 1), name) }
        // The answer is this point's name when it is among the correct options. Otherwise it is
        // the correct option with the lowest index.
        val correctName = if (answersWithThisPoint(q)) nameJa else q.options.withIndex().firstOrNull { it.index in q.correct }?.value
            ?: return null
        // Choices are matched by name, so if two options share a name the first one wins.
        val correctChoice = choices.firstOrNull { it.name == correctName } ?: return null
        // `copy` keeps every other field of the original card. `replace` fills every placeholder
        // in the prompt. `correctChoiceIds` maps the correct indices to choice ids, which works because
        // `choices` was built index by index from `q.options`.
        return card.copy(
            question = q.prompt,
            answer = correctName,
            sentence = q.prompt.replace(BLANK_PLACEHOLDER, correctName),
            translation = q.hint,
            choices = choices,
            correctChoiceId = correctChoice.id,
            note = q.why,
            correctChoiceIds = choices.filterIndexed { i, _ -> i in q.correct }.map { it.id }.toSet(),
        )
    }

    /**
     * 同簇 minimal_pair 句在候选池 [candidates] 内出的辨析题：fits 与 notFits 各与池求交，两边都非空才出题；
     * 选项为池中落在任一边的点，正确项为落在 fits 的点。池里不足两个点时返回空表。
     */
    suspend fun contrastQuestions(clusterId: Long, candidates: List<NamedPoint>): List<GrammarLessonQuestion> {
        // The pool is a set, so repeated entries for one id count once. Two entries with the same
        // id give an empty result.
        val poolIds = candidates.map { it.id }.toSet()
        if (poolIds.size < 2) return emptyList()
        return dao.minimalPairs(clusterId).mapNotNull { p ->
            val fit = decodeLongs(p.fits).toSet().intersect(poolIds)
            val miss = decodeLongs(p.notFits).toSet().intersect(poolIds)
            // A question needs at least one right and one wrong option inside the pool.
            if (fit.isEmpty() || miss.isEmpty()) return@mapNotNull null
            // Options follow the order of `candidates`. In the example above the options are [1,2]
            // and the correct set is {0}.
            val opts = candidates.filter { it.id in fit || it.id in miss }
            GrammarLessonQuestion(
                id = "contrast-${p.id}",
                prompt = p.sentence,
                hint = p.sentenceCn,
                options = opts.map { it.name },
                correct = opts.indices.filter { opts[it].id in fit }.toSet(),
                why = p.why,
            )
        }
    }

    /**
     * 大纲树：按「N 级-功能」分节、节下按簇列出语法点（含已学标记），保持查询结果的先后顺序。
     * [level] / [startLevel] 原样交给查询过滤。
     */
    suspend fun outline(level: Int?, startLevel: Int? = null): List<GrammarOutlineSection> {
        // Rows are expected in display order, and every structure below keeps that first-seen
        // order.
        val rows = dao.outlineRows(level, startLevel)
        // Section key to (function name, level). The insertion order of this map is the order of
        // the sections.
        val sections = linkedMapOf<String, Pair<String, String>>()
        // The section a cluster belongs to is the one from that cluster's first row.
        val clustersBySection = HashMap<String, MutableList<Long>>()
        // Cluster id to (name, normalized common text).
        val clusterMeta = HashMap<Long, Pair<String, String>>()
        // Points are grouped by cluster in row order, wherever their section is.
        val points = HashMap<Long, MutableList<GrammarOutlinePoint>>()
        for (r in rows) {
            // For example, level 2 with function code "x" gives the key "N2-x".
            val lvl = "N${r.jlptLevel}"
            val key = "$lvl-${r.functionCode}"
            // The section name comes from the first row seen for that key.
            if (key !in sections) sections[key] = r.functionName to lvl
            // A cluster is registered only once. If its rows appear under two section keys, it is
            // listed only under the first. A section whose rows all belong to clusters already
            // listed ends up with an empty cluster list.
            if (r.clusterId !in clusterMeta) {
                clusterMeta[r.clusterId] = r.clusterName to lessonText(r.common)
                clustersBySection.getOrPut(key) { mutableListOf() }.add(r.clusterId)
            }
            // Every row adds a point, even when its cluster was registered under another section.
            points.getOrPut(r.clusterId) { mutableListOf() }.add(
                GrammarOutlinePoint(
                    id = r.id.toInt(),
                    pattern = r.nameJa,
                    meaning = r.shortExplanation.orEmpty(),
                    level = lvl,
                    isLearned = r.learned,
                )
            )
        }
        // A cluster id with no metadata falls back to an empty name and empty common text.
        return sections.map { (key, info) ->
            GrammarOutlineSection(
                code = key,
                name = info.first,
                level = info.second,
                clusters = clustersBySection[key].orEmpty().map { cid ->
                    val (name, common) = clusterMeta[cid] ?: ("" to "")
                    GrammarOutlineCluster(id = cid, name = name, common = common, points = points[cid].orEmpty())
                },
            )
        }
    }

    /** 单簇详情；不存在或无成员返回 null。 */
    suspend fun clusterDetail(clusterId: Long): GrammarClusterDetail? {
        // Returns null when there is no cluster row.
        val row = dao.cluster(clusterId) ?: return null
        // Member order from the query sets the order of the points and of the distinctions below.
        val members = dao.clusterMembers(clusterId).map {
            GrammarOutlinePoint(
                id = it.id.toInt(),
                pattern = it.nameJa,
                meaning = it.shortExplanation.orEmpty(),
                level = "N${it.jlptLevel}",
                isLearned = it.learned,
            )
        }
        // A cluster with no members is treated as not found.
        if (members.isEmpty()) return null
        val nameOf = members.associate { it.id to it.pattern }
        // Each member id maps to its position, which is used to order distinction pairs.
        val orderOf = members.withIndex().associate { (i, m) -> m.id to i }
        // 每对按成员顺序排前后；任一方不在成员里的丢弃
        val distinctions = dao.distinctions(clusterId).mapNotNull { d ->
            val rawA = d.aId.toInt()
            val rawB = d.bId.toInt()
            val (aId, bId) = if ((orderOf[rawA] ?: 0) <= (orderOf[rawB] ?: 0)) rawA to rawB else rawB to rawA
            GrammarClusterDistinction(
                aId, nameOf[aId] ?: return@mapNotNull null, bId, nameOf[bId] ?: return@mapNotNull null,
                dimension = d.dimension.orEmpty(), difference = d.difference,
            )
        }.sortedWith(compareBy({ orderOf[it.aId] ?: 0 }, { orderOf[it.bId] ?: 0 }))
        // 已学成员之间的辨析题
        val learnedPool = members.filter { it.isLearned }.map { NamedPoint(it.id.toLong(), it.pattern) }
        // Questions use only learned members. With fewer than two learned members the list is
        // empty.
        val contrasts = contrastQuestions(clusterId, learnedPool)
        // True whenever the cluster has any minimal-pair row, whether or not the learned pool
        // could produce a question from it.
        val allOk = dao.minimalPairCount(clusterId) > 0
        return GrammarClusterDetail(
            GrammarOutlineCluster(id = clusterId, name = row.name, common = lessonText(row.common), points = members),
            row.functionName, distinctions, contrasts, allOk,
        )
    }

    /**
     * Invalid JSON, or JSON that decodes to null, gives an empty list instead of throwing.
     */
    private fun decodeStrings(json: String): List<String> =
        runCatching { gson.fromJson(json, Array<String>::class.java)?.toList() }.getOrNull().orEmpty()

    /**
     * Same fallback as `decodeStrings`, for arrays of ids.
     */
    private fun decodeLongs(json: String): List<Long> =
        runCatching { gson.fromJson(json, LongArray::class.java)?.toList() }.getOrNull().orEmpty()

    /**
     * Shared by the repository and by any caller that formats lesson text.
     */
    companion object {
        /** 单点页代表例句条数。 */
        const val LESSON_EXAMPLE_COUNT = 2

        /** 题干里的填空占位符。 */
        const val BLANK_PLACEHOLDER = "＿＿＿"

        /** 去首尾空白；内容为「无」时视作空。 */
        fun lessonText(value: String?): String {
            // Null becomes "" before trimming, so the result is never null.
            val text = value.orEmpty().trim()
            // Only the exact text "无" after trimming counts as empty. Longer text that contains it
            // is kept.
            return if (text == "无") "" else text
        }
    }
}
