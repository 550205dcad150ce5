/*
 * Computes FSRS-5 memory-model updates for grammar reviews as pure functions, with no storage.
 * schedule picks initial values for a new card, short-term stability for a same-day review, or
 * forget or recall stability based on retrievability. It then turns stability into a day interval
 * and the correct-answer streak into a status label. cardFromLegacy and easeFactor convert between
 * old ease values and difficulty, and elapsedDays supplies the day count that schedule expects.
 */
package com.pelrefen.japanese.domain.algorithm

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * FSRS-5（Free Spaced Repetition Scheduler v5）调度器——文法主调度核心。
 *
 * - 纯 Kotlin object，可直接单元测试。
 *   `S=stability(天)`、`D=difficulty(1..10)`、`R=retrievability(0..1)`。
 * - 只做"算什么"，不做"存什么"。
 * - 默认 19 个权重作为起始点。
 */
object FSRSScheduler {

    /** FSRS-5 默认权重（19 个）。 */
    val defaultParameters = doubleArrayOf(
        0.40255, 1.18385, 3.173, 15.69105, 7.1949, 0.5345, 1.4604,
        0.0046, 1.54575, 0.1192, 1.01925, 1.9395, 0.11,
        0.29605, 2.2698, 0.2315, 2.9898,
        0.51655, 0.6621
    )

    /** 文法使用的完整 19 维权重向量（目前文法用默认向量）。 */
    val grammarParameters: DoubleArray get() = defaultParameters

    /** 目标保持率。 */
    const val DESIRED_RETENTION = 0.9

    /** 最长复习间隔（天）。 */
    const val MAX_INTERVAL_DAYS = 365

    /** 难度下限。 */
    const val MIN_DIFFICULTY = 1.0

    /** 难度上限。 */
    const val MAX_DIFFICULTY = 10.0

    // FSRS-5 的 DECAY/FACTOR 是有意设计的一对互锁常数：满足 R(S)=0.9（验证：
    // (1+FACTOR·S/S)^DECAY = (100/81)^-0.5 = 0.9）。**勿单独修改其中任何一个**，
    // 必须同时调整二者。
    private const val DECAY = -0.5
    private const val FACTOR = 19.0 / 81.0   // 0.2345679..., 与 DECAY 互锁

    fun retrievability(elapsedDays: Double, stability: Double): Double {
        if (stability <= 0) return 0.0
        // Negative elapsed time is treated as zero, so R starts at 1.0 and reaches exactly 0.9
        // when elapsed equals S.
        return (1.0 + FACTOR * max(0.0, elapsedDays) / stability).pow(DECAY)
    }

    /** 给定稳定性 S 和目标保持率 ρ，下次复习应排多少天。 */
    fun interval(stability: Double): Int {
        // Because 0.9^(1/DECAY) − 1 = 81/100 − 1 = 19/81 = FACTOR, raw equals stability; S=3.173
        // rounds to 3 days, and results are kept within 1..365.
        val raw = stability / FACTOR * (DESIRED_RETENTION.pow(1 / DECAY) - 1)
        return raw.roundToInt().coerceIn(1, 365)
    }

    /**
     * The grade's value minus one picks a starting stability from the leading weights, floored at
     * 0.1.
     */
    internal fun initialStability(grade: FSRSGrade, w: DoubleArray): Double =
        max(0.1, w[grade.value - 1])

    /**
     * For a grade value of 3: 7.1949 − e^(0.5345·2) + 1 ≈ 7.1949 − 2.912 + 1 ≈ 5.28.
     */
    internal fun initialDifficulty(grade: FSRSGrade, w: DoubleArray): Double =
        clampDifficulty(w[4] - exp(w[5] * (grade.value - 1)) + 1)

    internal fun nextDifficulty(d: Double, grade: FSRSGrade, w: DoubleArray): Double {
        val delta = -w[6] * (grade.value - 3)
        // The change is scaled by (10 − d)/9, so it shrinks as difficulty nears 10.
        val damped = d + delta * (10 - d) / 9
        // A w[7] share is pulled toward the initial difficulty of an EASY grade, which keeps
        // difficulty from drifting without limit.
        val reverted = w[7] * initialDifficulty(FSRSGrade.EASY, w) + (1 - w[7]) * damped
        return clampDifficulty(reverted)
    }

    internal fun nextRecallStability(
        d: Double, s: Double, r: Double, grade: FSRSGrade, w: DoubleArray,
    ): Double {
        val hardPenalty = if (grade == FSRSGrade.HARD) w[15] else 1.0
        val easyBonus = if (grade == FSRSGrade.EASY) w[16] else 1.0
        val growth = exp(w[8]) * (11 - d) * s.pow(-w[9]) * (exp(w[10] * (1 - r)) - 1)
        return s * (1 + growth * hardPenalty * easyBonus)
    }

    internal fun nextForgetStability(d: Double, s: Double, r: Double, w: DoubleArray): Double {
        // After a lapse, stability is capped at the old value and floored at 0.1, so forgetting
        // never raises it.
        val forget = w[11] * d.pow(-w[12]) * ((s + 1).pow(w[13]) - 1) * exp(w[14] * (1 - r))
        return max(0.1, min(forget, s))
    }

    internal fun shortTermStability(s: Double, grade: FSRSGrade, w: DoubleArray): Double =
        max(0.1, s * exp(w[17] * (grade.value - 3 + w[18])))

    private fun clampDifficulty(d: Double): Double = d.coerceIn(1.0, 10.0)

    /**
     * FSRS-5 调度：给定评分、现有记忆模型与距上次天数，返回新分数、下次间隔与状态。
     *
     * @param elapsedDays = 今日 − lastReviewDate（日期差，≥0）；0 = 当日已复习过（同日复习）。
     * @param repetitions 调用方维护的"连续正确"计数：Hard/Good/Easy +1，Again 归 0。
     * @param avgResponseMs 与 speedGateEnabled + speedThresholdMs 共同决定速度门控，
     *   作用于最终 newStatus。
     */
    fun schedule(
        grade: FSRSGrade,
        card: FSRSCard?,
        elapsedDays: Int,
        repetitions: Int,
        avgResponseMs: Int? = null,
        speedGateEnabled: Boolean = false,
        speedThresholdMs: Int = 2000,
        parameters: DoubleArray = defaultParameters,
    ): FSRSResult {
        // Fewer than 19 weights throws IllegalArgumentException before any index is read.
        require(parameters.size >= 19) { "FSRS-5 需要 19 个参数" }
        val w = parameters

        val next: FSRSCard = if (card == null) {
            FSRSCard(initialStability(grade, w), initialDifficulty(grade, w))
        } else {
            val d = nextDifficulty(card.difficulty, grade, w)
            val s = if (elapsedDays <= 0) {
                // 同日复习：使用短期稳定性
                shortTermStability(card.stability, grade, w)
            } else {
                val r = retrievability(elapsedDays.toDouble(), card.stability)
                // Both stability branches read the card's old difficulty, not the freshly computed
                // d.
                if (grade == FSRSGrade.AGAIN) nextForgetStability(card.difficulty, card.stability, r, w)
                else nextRecallStability(card.difficulty, card.stability, r, grade, w)
            }
            FSRSCard(s, d)
        }

        // 连续正确：只有 Good/Easy 计入（countsAsStreak），Again/Hard 清零
        val newRepetitions = if (grade.countsAsStreak) repetitions + 1 else 0
        // AGAIN always schedules one day, whatever the new stability is.
        val intervalDays = if (grade == FSRSGrade.AGAIN) 1 else interval(next.stability)

        // The streak maps to a status: 0 → learning, 1–2 → fuzzy, 3–5 → mastered, 6+ → expert.
        val status = when (newRepetitions) {
            0 -> "learning"
            in 1..2 -> "fuzzy"
            in 3..5 -> "mastered"
            else -> "expert"
        }
        // 速度门控：平均反应时间超过阈值时，mastered/expert 封顶为 fuzzy。
        val finalStatus = if (
            speedGateEnabled && avgResponseMs != null && avgResponseMs > speedThresholdMs &&
            (status == "mastered" || status == "expert")
        ) "fuzzy" else status

        return FSRSResult(next, intervalDays, newRepetitions, finalStatus, easeFactor(next.difficulty))
    }

    /** SM-2 → FSRS 迁移：把老的 (ease, interval, reps) 折成近似记忆模型。 */
    fun cardFromLegacy(easeFactor: Double, intervalDays: Int, repetitions: Int): FSRSCard? {
        // Returns null only when both repetitions and interval are non-positive, and schedule then
        // treats the card as new.
        if (repetitions <= 0 && intervalDays <= 0) return null
        val stability = max(1.0, intervalDays.toDouble())
        // Ease 2.5 maps to D = 5.3; ease 1.3 gives 10.1, which is clamped to 10.
        val difficulty = clampDifficulty(5.3 - (easeFactor - 2.5) * 4)
        return FSRSCard(stability, difficulty)
    }

    /** 难度 D → 兼容字段 easeFactor（限制在 1.3..3.0，D=5.3 对应 2.5）。 */
    fun easeFactor(difficulty: Double): Double =
        (2.5 - (difficulty - 5.3) / 4).coerceIn(1.3, 3.0)

    /** 按日期计算距上次的天数（不小于 0）；上次为空时返回 0。 */
    fun elapsedDays(last: LocalDateTime?, now: LocalDateTime = LocalDateTime.now()): Int {
        if (last == null) return 0
        // Only calendar dates count, so 23:59 followed by 00:01 the next day gives 1; if now
        // precedes last, the result is 0.
        return max(0, ChronoUnit.DAYS.between(last.toLocalDate(), now.toLocalDate()).toInt())
    }

    fun elapsedDays(last: LocalDate?, now: LocalDate): Int {
        if (last == null) return 0
        return max(0, ChronoUnit.DAYS.between(last, now).toInt())
    }
}
