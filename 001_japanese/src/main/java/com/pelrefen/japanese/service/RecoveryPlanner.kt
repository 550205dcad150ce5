/*
 * Turns a large backlog of due words after a break into a bounded daily review batch. shouldOffer
 * decides from days away and due count whether to suggest the mode. prioritize, valuePerSecond,
 * isStableEnoughToSkip and retrievability all derive retrievability from the same today, so a
 * word's skip, sweet-spot and value decisions always agree. start writes the date range, quota and
 * pause-new flag to the KeyValueStore. activeState reads them back and calls clear once the end
 * date has passed or cannot be parsed, so stale keys never outlive the mode.
 */
package com.pelrefen.japanese.service

import com.pelrefen.japanese.domain.algorithm.FSRSCard
import com.pelrefen.japanese.domain.algorithm.FSRSGrade
import com.pelrefen.japanese.domain.algorithm.FSRSScheduler
import com.pelrefen.japanese.platform.KeyValueStore
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.ceil

/**
 * 恢复模式（闲置回归）的纯业务逻辑 — 无 Android / 数据库依赖，可单测。
 *
 * 把一大片到期词压成一个可完成的今日包，并让每一次复习的边际记忆收益尽量大。
 *
 *  1. 再生友好优先队列——按"每秒记忆收益"降序；
 *     可提取概率落在 0.5–0.7（复习甜区）的词优先，其余排后。
 *     高度稳定词（用 FSRS 稳定度 + 可提取概率判定）直接跳过。
 *  2. 限时范围：恢复状态带截止日，可主动清除，到期后自动清除。
 */
object RecoveryPlanner {

    /** 离开满 3 天才触发提示条。 */
    const val MIN_ABSENCE_DAYS = 3

    /**
     * 待办触发阈值：到期待复习量 ≥ 每日可完成量 × 3 才建议开恢复模式。
     */
    const val DUE_TARGET_MULTIPLIER = 3

    // ─── 优先排序常量（启发式参数，集中于此便于调参/复核） ───

    /** "复习甜区"可提取概率下界。 */
    const val SWEET_SPOT_LOW = 0.5
    /** "复习甜区"可提取概率上界。 */
    const val SWEET_SPOT_HIGH = 0.7
    /** "高度稳定"判定阈值（FSRS 稳定度，天）：需严格高于它才可跳过。 */
    const val STABLE_STABILITY_DAYS = 60.0
    /** "高度稳定"判定阈值（可提取概率）：需严格高于它才可跳过。 */
    const val STABLE_R = 0.8
    /** 单卡复习耗时基准（秒）——用于"每秒记忆收益"归一化。 */
    const val BASE_SECONDS = 20.0
    /** 长词阈值（surfaceLength 超过它计入额外耗时）。 */
    const val LONG_WORD_THRESHOLD = 3
    /** 每多一个字符的额外耗时（秒）。 */
    const val LONG_WORD_EXTRA_SECONDS = 4.0
    /** 目标等级匹配的优先加成倍数。 */
    const val LEVEL_MATCH_BONUS = 1.2

    /** "今天 10 分钟"选项对应的复习题数。 */
    const val TEN_MINUTE_QUOTA = 30

    // ─── 恢复状态（存 KeyValueStore） ───

    const val KEY_UNTIL = "recovery_mode_until"          // ISO date（最后一天）
    /**
     * start writes these keys together and clear removes them together, so any new recovery key
     * must be added to both places.
     */
    const val KEY_DAILY_QUOTA = "recovery_daily_quota"
    const val KEY_PAUSE_NEW = "recovery_pause_new"
    const val KEY_STARTED_ON = "recovery_mode_started_on"

    /** 抬头文案前缀。 */
    const val HEADLINE_PREFIX = "你有 "

    /** 副文（轻、不说教）。 */
    const val SUBLINE = "先救最容易忘的，其他我帮你排好"

    /** 抬头文案：到期词数量。 */
    fun headline(dueCount: Int): String = "$HEADLINE_PREFIX$dueCount 个到期词，不用一次补完"

    /**
     * 是否该展示"缺勤 N 天"恢复建议条（条件缺一不可）：
     *  1. 有上次学习记录（非 null）
     *  2. 距上次学习 ≥ [MIN_ABSENCE_DAYS] 天
     *  3. 当前到期词量 ≥ 每日可完成量 × [DUE_TARGET_MULTIPLIER]
     */
    fun shouldOffer(daysSinceLastStudy: Int?, dueCount: Int, dailyTarget: Int): Boolean {
        if (daysSinceLastStudy == null) return false  // 新用户不触发
        if (daysSinceLastStudy < MIN_ABSENCE_DAYS) return false
        // maxOf(1, dailyTarget) keeps the threshold at least 3, so a zero or negative target
        // cannot make every backlog qualify; for example, a target of 20 requires 60 due words.
        val threshold = DUE_TARGET_MULTIPLIER * maxOf(1, dailyTarget)
        return dueCount >= threshold
    }

    // ─── 再生友好优先队列（valuePerSecond） ───

    /**
     * 可提取概率（当前记得的概率）≈ retrievability(elapsedDays, stability)。
     * 得不到卡片状态或从未复习（无 lastReviewedAt）→ 返回 null。
     * 用按 [today] 现算的可提取概率。
     */
    fun retrievability(c: RecoveryCandidate, today: LocalDate): Double? {
        // Both card state and lastReviewedAt are needed. A word lacking either gets null here, so
        // it is never skipped as stable and never lands in the sweet spot.
        val card = card(c) ?: return null
        val lastReviewedAt = c.lastReviewedAt ?: return null
        val elapsed = FSRSScheduler.elapsedDays(lastReviewedAt, today)
        return FSRSScheduler.retrievability(elapsed.toDouble(), card.stability)
    }

    /** 候选 FSRS 概览——若已有 FSRS 状态用之，否则由旧参数 seed；都没有 → null。 */
    fun card(c: RecoveryCandidate): FSRSCard? =
        if (c.stability != null && c.difficulty != null) FSRSCard(c.stability, c.difficulty)
        else FSRSScheduler.cardFromLegacy(c.easeFactor, c.intervalDays, c.repetitions)

    /**
     * "高度稳定"词直接跳过。
     * 用按今天现算的可提取概率判定：高稳定度 + 今天记忆度仍高。
     */
    fun isStableEnoughToSkip(c: RecoveryCandidate, today: LocalDate): Boolean {
        // Both conditions are strict. A card with stability 90 and r 0.85 is skipped, while
        // stability exactly 60 is kept.
        val card = card(c) ?: return false
        val r = retrievability(c, today) ?: return false
        return card.stability > STABLE_STABILITY_DAYS && r > STABLE_R
    }

    /**
     * "每秒记忆收益"启发（越高越该先复习）。
     *
     * 收益单元 = retrievability × FSRS 稳定度增益（按 GOOD 评分推算）；耗时 = 20 秒 + 额外 4 秒/字符
     * （长词更贵）。目标等级下 ×[LEVEL_MATCH_BONUS] 优先。
     *
     * 无卡片状态或无可提取概率时增益记 1。这是启发式近似。
     */
    fun valuePerSecond(c: RecoveryCandidate, targetLevel: String?, today: LocalDate): Double {
        val card = card(c)
        val r = retrievability(c, today) // 现算可提取概率（今天锚定）
        val gain = if (card != null && r != null) {
            val elapsed = c.lastReviewedAt?.let { FSRSScheduler.elapsedDays(it, today) } ?: 1
            // This simulates a GOOD review after at least one elapsed day. The gain is the
            // stability increase weighted by today's r, floored at 0 so a schedule that lowers
            // stability never yields a negative value.
            val after = FSRSScheduler.schedule(
                grade = FSRSGrade.GOOD, card = card, elapsedDays = maxOf(1, elapsed),
                repetitions = c.repetitions,
            ).card.stability
            r * maxOf(0.0, after - card.stability)
        } else 1.0
        // Only characters beyond the threshold add time. A surfaceLength of 6 costs 20 + 4×3 = 32
        // seconds, and any length of 3 or less costs 20.
        val seconds = BASE_SECONDS + LONG_WORD_EXTRA_SECONDS * maxOf(0, c.surfaceLength - LONG_WORD_THRESHOLD)
        // The level match ignores case. A null target never gets the bonus.
        val levelBonus = if (targetLevel != null && c.level.equals(targetLevel, ignoreCase = true)) LEVEL_MATCH_BONUS else 1.0
        // Example: r 0.6 with stability going from 10 to 25 gives a gain of 9. With the level
        // bonus that is 10.8, and divided by 32 seconds it gives 0.3375.
        return gain * levelBonus / seconds
    }

    /**
     * 再生友好优先排序：①去掉高度稳定；②[SWEET_SPOT_LOW, SWEET_SPOT_HIGH]（复习甜区）优先；
     * ③组内按每秒记忆收益降序，平局取逾期更久者。
     */
    fun prioritize(
        candidates: List<RecoveryCandidate>,
        targetLevel: String?,
        today: LocalDate = LocalDate.now(),
    ): List<RecoveryCandidate> {
        // Scores are computed once per candidate before sorting, rather than being recomputed
        // inside the comparator.
        data class Scored(val c: RecoveryCandidate, val sweet: Int, val value: Double, val overdue: Long)
        return candidates
            .filterNot { isStableEnoughToSkip(it, today) } // ① 高度稳定直接跳过
            .map { c ->
                val r = retrievability(c, today) // 现算可提取概率（今天锚定）
                // ② 复习甜区判定——仅对可提取概率确实落在区间内的词提权
                val sweet = if (r != null && r in SWEET_SPOT_LOW..SWEET_SPOT_HIGH) 0 else 1 // 0=提权
                // This is positive when nextReviewAt is before today and negative when the word is
                // not yet due. A missing date counts as 0. Only exact value ties reach this key.
                val overdue = c.nextReviewAt?.let { ChronoUnit.DAYS.between(it, today) } ?: 0L
                // Bucket comes first, so a low-value sweet-spot word still sorts ahead of a
                // higher-value word outside the range.
                Scored(c, sweet, valuePerSecond(c, targetLevel, today), overdue)
            }
            .sortedWith(compareBy<Scored> { it.sweet }.thenByDescending { it.value }.thenByDescending { it.overdue })
            .map { it.c }
    }

    // ─── 限时范围 + 明确离开 ───

    /** 每天配额：今天 10 分钟=固定 [TEN_MINUTE_QUOTA]；其余 = ceil(到期数/天数)，至少 1。 */
    fun dailyQuota(option: RecoveryOption, dueCount: Int): Int =
        if (option == RecoveryOption.TODAY_TEN_MINUTES) TEN_MINUTE_QUOTA
        else maxOf(1, ceil(dueCount.toDouble() / option.days).toInt())

    fun start(prefs: KeyValueStore, option: RecoveryOption, dueCount: Int, today: LocalDate = LocalDate.now()) {
        // The end date is inclusive. A 7-day option started on a Monday ends on the following
        // Sunday.
        val until = today.plusDays(option.days - 1L) // days=1 → 即天；days=7 → 7 天含首日
        // Starting always pauses new cards and overwrites any existing recovery state in a single
        // batched edit.
        prefs.edit()
            .putString(KEY_STARTED_ON, today.toString())
            .putString(KEY_UNTIL, until.toString())
            .putInt(KEY_DAILY_QUOTA, dailyQuota(option, dueCount))
            .putBoolean(KEY_PAUSE_NEW, true)
            .apply()
    }

    /** 返回当前生效的恢复状态；已过期或截止日损坏 → null（并清理残留）。 */
    fun activeState(prefs: KeyValueStore, today: LocalDate = LocalDate.now()): RecoveryState? {
        val untilRaw = prefs.getString(KEY_UNTIL, null) ?: return null
        // An unparseable end date wipes every recovery key rather than leaving a broken state
        // behind.
        val until = runCatching { LocalDate.parse(untilRaw) }.getOrNull() ?: run { clear(prefs); return null }
        // isAfter is strict, so the until day itself is still active.
        if (today.isAfter(until)) {
            clear(prefs) // 到期自动清除（边界：最后一天仍生效）
            return null
        }
        // A missing or bad start date falls back to the end date, so startedOn is never null.
        val startedOn = prefs.getString(KEY_STARTED_ON, null)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            ?: until // 字段缺失或损坏 → 兜底等同到期日
        // If keys are missing, the quota defaults to TEN_MINUTE_QUOTA and new cards default to
        // paused.
        return RecoveryState(
            startedOn = startedOn,
            until = until,
            dailyQuota = prefs.getInt(KEY_DAILY_QUOTA, TEN_MINUTE_QUOTA),
            pauseNew = prefs.getBoolean(KEY_PAUSE_NEW, true),
        )
    }

    /**
     * activeState calls this on expiry or corruption, and it also serves as an explicit exit from
     * the mode.
     */
    fun clear(prefs: KeyValueStore) {
        prefs.edit()
            .remove(KEY_UNTIL)
            .remove(KEY_DAILY_QUOTA)
            .remove(KEY_PAUSE_NEW)
            .remove(KEY_STARTED_ON)
            .apply()
    }
}
