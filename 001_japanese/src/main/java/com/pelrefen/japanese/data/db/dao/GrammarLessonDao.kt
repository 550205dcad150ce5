/*
 * Reads grammar lessons for a Room database and joins them with the guest's study progress. A
 * grammar point lives in grammar_points, grammar_lessons ties it to a cluster and gives its lesson
 * and in-cluster order, and guest_grammar_progress holds its status. Across every query, a point
 * counts as learned only when it has a progress row whose status is not 'new'. A point with no
 * progress row is treated as unlearned. Every method suspends, so callers run it from a coroutine.
 */
package com.pelrefen.japanese.data.db.dao

import androidx.room.Dao
import androidx.room.Query
import com.pelrefen.japanese.data.db.entity.GrammarClusterEntity
import com.pelrefen.japanese.data.db.entity.GrammarConceptQuestionEntity
import com.pelrefen.japanese.data.db.entity.GrammarDistinctionEntity
import com.pelrefen.japanese.data.db.entity.GrammarMinimalPairEntity

/**
 * Room generates the implementation of this interface and checks each SQL string against the
 * entities when it compiles.
 */
@Dao
interface GrammarLessonDao {
    /** 候选：从未学过(无进度或 new)，按 JLPT 级别降序、课程顺序。level 可选，指定时只取该级。*/
    @Query(
        """
        SELECT g.id AS id, l.cluster_id AS clusterId FROM grammar_points g
        LEFT JOIN guest_grammar_progress p ON p.grammar_id = g.id
        LEFT JOIN grammar_lessons l ON l.grammar_id = g.id
        WHERE (p.grammar_id IS NULL OR p.status = 'new') AND (:level IS NULL OR g.jlpt_level = :level)
        ORDER BY g.jlpt_level DESC, COALESCE(l.lesson_order, g.sort_order)
        """
    )
    /**
     * Both joins are LEFT, so a point with no lesson row still appears, with a null cluster
     * column, and COALESCE then orders it by its own sort_order. With level null and points at
     * levels 5 and 3, the level 5 points come first.
     */
    suspend fun newCandidates(level: Int?): List<NewGrammarCandidate>

    /** 同上，但只取 jlpt_level ≥ startLevel 的点，从 startLevel 起按级别升序、课程顺序。*/
    @Query(
        """
        SELECT g.id AS id, l.cluster_id AS clusterId FROM grammar_points g
        LEFT JOIN guest_grammar_progress p ON p.grammar_id = g.id
        LEFT JOIN grammar_lessons l ON l.grammar_id = g.id
        WHERE (p.grammar_id IS NULL OR p.status = 'new') AND g.jlpt_level >= :startLevel
          AND (:level IS NULL OR g.jlpt_level = :level)
        ORDER BY g.jlpt_level - :startLevel, COALESCE(l.lesson_order, g.sort_order)
        """
    )
    /**
     * Subtracting startLevel gives the sort key, and WHERE drops the levels below it. With
     * startLevel 3, level 3 sorts as 0 and level 4 as 1. If level is set below startLevel, the
     * result is empty.
     */
    suspend fun newCandidatesFrom(startLevel: Int, level: Int?): List<NewGrammarCandidate>

    /** startOfDay 之后学过(≠new)的语法所属簇。*/
    @Query(
        """
        SELECT DISTINCT l.cluster_id FROM grammar_lessons l
        JOIN guest_grammar_progress p ON p.grammar_id = l.grammar_id
        WHERE p.status != 'new' AND p.created_at >= :startOfDay
        """
    )
    /**
     * startOfDay is compared with created_at as text, so it needs the same format for >= to mean
     * "later". DISTINCT makes each cluster appear once, even when several of its points were
     * studied that day.
     */
    suspend fun clustersLearnedSince(startOfDay: String): List<Long>

    /** 单条语法的讲解+所属簇(JOIN)。*/
    @Query(
        """
        SELECT g.id AS id, g.name_ja AS nameJa, g.jlpt_level AS jlptLevel,
               g.short_explanation AS shortExplanation, g.connection_pattern AS connectionPattern,
               g.common_mistakes AS commonMistakes,
               l.cluster_id AS clusterId, l.nuance AS nuance, l.constraint_subject AS constraintSubject,
               l.constraint_predicate AS constraintPredicate, l.register AS register, l.collocation AS collocation,
               c.name AS clusterName, c.function_name AS functionName, c.common AS common
        FROM grammar_lessons l
        JOIN grammar_points g ON g.id = l.grammar_id
        JOIN grammar_clusters c ON c.id = l.cluster_id
        WHERE l.grammar_id = :grammarId
        """
    )
    /**
     * The joins are inner, so the result is null when the point has no lesson row or its cluster
     * row is missing.
     */
    suspend fun lessonHead(grammarId: Long): GrammarLessonHead?

    @Query("SELECT cluster_id FROM grammar_lessons WHERE grammar_id = :grammarId")
    suspend fun clusterIdOf(grammarId: Long): Long?

    /** 同簇里「已学过」(≠new)的同批点(不含自己)。*/
    @Query(
        """
        SELECT g.id AS id, g.name_ja AS name FROM grammar_lessons l
        JOIN grammar_points g ON g.id = l.grammar_id
        JOIN guest_grammar_progress p ON p.grammar_id = l.grammar_id
        WHERE l.cluster_id = :clusterId AND l.grammar_id != :grammarId AND p.status != 'new'
        ORDER BY l.cluster_order
        """
    )
    /**
     * Because the progress join is inner, a mate with no progress row is left out, along with
     * mates still at 'new'.
     */
    suspend fun learnedMates(clusterId: Long, grammarId: Long): List<NamedPoint>

    /** 同簇全部同批点(不论学没学，含 new，不含自己)。*/
    @Query(
        """
        SELECT g.id AS id, g.name_ja AS name FROM grammar_lessons l
        JOIN grammar_points g ON g.id = l.grammar_id
        WHERE l.cluster_id = :clusterId AND l.grammar_id != :grammarId
        ORDER BY l.cluster_order
        """
    )
    /**
     * This query has no progress join, so learning status plays no part in the result.
     */
    suspend fun allMates(clusterId: Long, grammarId: Long): List<NamedPoint>

    /** a、b 两点间的辨析说明，无则 null。*/
    @Query("SELECT * FROM grammar_distinctions WHERE a_id = :aId AND b_id = :bId")
    suspend fun distinction(aId: Long, bId: Long): GrammarDistinctionEntity?

    /** 同簇全部辨析说明。 */
    @Query("SELECT * FROM grammar_distinctions WHERE cluster_id = :clusterId")
    suspend fun distinctions(clusterId: Long): List<GrammarDistinctionEntity>

    /** 某点的理解题(按 seq、id 排序)。 */
    @Query("SELECT * FROM grammar_concept_questions WHERE grammar_id = :grammarId ORDER BY seq, id")
    suspend fun conceptQuestions(grammarId: Long): List<GrammarConceptQuestionEntity>

    /** 某簇最小对(按 seq、id 排序)。 */
    @Query("SELECT * FROM grammar_minimal_pairs WHERE cluster_id = :clusterId ORDER BY seq, id")
    suspend fun minimalPairs(clusterId: Long): List<GrammarMinimalPairEntity>

    /** 某簇最小对题数。 */
    @Query("SELECT COUNT(*) FROM grammar_minimal_pairs WHERE cluster_id = :clusterId")
    suspend fun minimalPairCount(clusterId: Long): Int

    /** 大纲行：level 可选筛级；startLevel 非空时从该级起排，低于它的级排在最后。*/
    @Query(
        """
        SELECT c.function_code AS functionCode, c.function_name AS functionName,
               c.id AS clusterId, c.name AS clusterName, c.common AS common,
               g.id AS id, g.name_ja AS nameJa, g.short_explanation AS shortExplanation, g.jlpt_level AS jlptLevel,
               (p.status IS NOT NULL AND p.status != 'new') AS learned
        FROM grammar_lessons l
        JOIN grammar_clusters c ON c.id = l.cluster_id
        JOIN grammar_points g ON g.id = l.grammar_id
        LEFT JOIN guest_grammar_progress p ON p.grammar_id = l.grammar_id
        WHERE (:level IS NULL OR g.jlpt_level = :level)
        ORDER BY CASE
                   WHEN :startLevel IS NULL THEN g.jlpt_level
                   WHEN g.jlpt_level >= :startLevel THEN g.jlpt_level - :startLevel
                   ELSE 10 + :startLevel - g.jlpt_level
                 END,
                 l.lesson_order, l.cluster_order, g.id
        """
    )
    /**
     * When startLevel is null, rows run in plain ascending level. With startLevel 3, level 3 sorts
     * as 0 and level 5 as 2, while level 2 becomes 10+3-2=11 and level 1 becomes 12. The lower
     * levels therefore follow all the higher ones, nearest first. The learned column is false when
     * there is no progress row.
     */
    suspend fun outlineRows(level: Int?, startLevel: Int?): List<GrammarOutlineRow>

    /**
     * Returns null when no cluster has this id.
     */
    @Query("SELECT * FROM grammar_clusters WHERE id = :clusterId")
    suspend fun cluster(clusterId: Long): GrammarClusterEntity?

    /** 某簇全部成员及是否已学，按簇内顺序。 */
    @Query(
        """
        SELECT g.id AS id, g.name_ja AS nameJa, g.short_explanation AS shortExplanation, g.jlpt_level AS jlptLevel,
               (p.status IS NOT NULL AND p.status != 'new') AS learned
        FROM grammar_lessons l
        JOIN grammar_points g ON g.id = l.grammar_id
        LEFT JOIN guest_grammar_progress p ON p.grammar_id = l.grammar_id
        WHERE l.cluster_id = :clusterId ORDER BY l.cluster_order, g.id
        """
    )
    /**
     * The g.id tie-break keeps the order stable when cluster_order values repeat. The learned
     * value follows the same rule as in outlineRows.
     */
    suspend fun clusterMembers(clusterId: Long): List<GrammarMemberRow>

    /** 某点所属簇+成员数。无讲义→null。*/
    @Query(
        """
        SELECT c.id AS id, c.name AS name, (SELECT COUNT(*) FROM grammar_lessons m WHERE m.cluster_id = c.id) AS count
        FROM grammar_lessons l JOIN grammar_clusters c ON c.id = l.cluster_id
        WHERE l.grammar_id = :grammarId
        """
    )
    /**
     * The subquery counts every lesson row in the cluster, and that count includes this point
     * itself.
     */
    suspend fun clusterOf(grammarId: Long): GrammarClusterLink?

    /** 是否已学(≠new)。*/
    @Query("SELECT EXISTS(SELECT 1 FROM guest_grammar_progress WHERE grammar_id = :grammarId AND status != 'new')")
    suspend fun isLearned(grammarId: Long): Boolean

    /**
     * This is true when the point has at least one lesson row, which is the opposite of what
     * pointsWithoutLesson counts.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM grammar_lessons WHERE grammar_id = :grammarId)")
    suspend fun hasLesson(grammarId: Long): Boolean

    /** 无讲义的语法点数。*/
    @Query("SELECT COUNT(*) FROM grammar_points g WHERE NOT EXISTS (SELECT 1 FROM grammar_lessons l WHERE l.grammar_id = g.id)")
    suspend fun pointsWithoutLesson(): Int

    /** 有讲义的语法点总数及其中未学(无进度或 new)数；指定 level 只计该级，否则 minLevel 可选作下限。*/
    @Query(
        """
        SELECT COUNT(*) AS total,
               COALESCE(SUM(CASE WHEN p.grammar_id IS NULL OR p.status = 'new' THEN 1 ELSE 0 END), 0) AS unlearned
        FROM grammar_lessons l
        JOIN grammar_points g ON g.id = l.grammar_id
        LEFT JOIN guest_grammar_progress p ON p.grammar_id = l.grammar_id
        WHERE (:level IS NULL OR g.jlpt_level = :level)
          AND (:level IS NOT NULL OR :minLevel IS NULL OR g.jlpt_level >= :minLevel)
        """
    )
    /**
     * A non-null level makes the second condition true, so minLevel is ignored. With level 4 and
     * minLevel 3, only level 4 is counted. With level null and minLevel 3, levels 3 and up are
     * counted. SUM over no rows gives NULL, and COALESCE turns that into 0.
     */
    suspend fun lessonCounts(level: Int?, minLevel: Int?): GrammarLessonCounts

    /** 通用：从已有例句里按原句回填音频。*/
    @Query("SELECT audio_file FROM grammar_examples WHERE sentence_ja = :sentence AND audio_file IS NOT NULL AND audio_file != '' LIMIT 1")
    suspend fun audioFile(sentence: String): String?
    /** 通用：从已有例句里按原句回填读音。 */
    @Query("SELECT sentence_reading FROM grammar_examples WHERE sentence_ja = :sentence AND sentence_reading IS NOT NULL AND sentence_reading != '' LIMIT 1")
    suspend fun reading(sentence: String): String?
}
