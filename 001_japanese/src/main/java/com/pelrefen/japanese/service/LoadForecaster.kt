/*
 * Estimates future review load. It counts existing cards by how many days away they fall due, and
 * it runs a seeded Monte Carlo that sends N new words through FSRSScheduler over a 7-day window.
 * The 10th and 90th percentile of the total extra reviews form the forecast range. forecast runs
 * simulateOnce once per trial, and each trial draws grades from a normalized mix through
 * sampleGrade. describe turns the range into a sentence, and no state is kept between calls.
 */
package com.pelrefen.japanese.service

import com.pelrefen.japanese.domain.algorithm.FSRSCard
import com.pelrefen.japanese.domain.algorithm.FSRSGrade
import com.pelrefen.japanese.domain.algorithm.FSRSScheduler
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import kotlin.math.roundToInt
import kotlin.random.Random

/**
 * 学习负载预测：统计已有卡在未来各天的到期数，
 * 并对"今天新学 N 词 -> 评分 -> 按调度器推到第 7 天"做 Monte Carlo，
 * 取多次模拟的 10%~90% 分位作为新增复习量的区间。
 */
object LoadForecaster {

    /** 冷启动评分分布先验，按 FSRSGrade.entries 的顺序。 */
    val COLD_START_RATING_MIX = doubleArrayOf(0.10, 0.20, 0.60, 0.10)

    /** 预测窗口：未来 7 天。 */
    const val HORIZON_DAYS = 7

    /** 到期分布默认统计的天数。 */
    const val HISTOGRAM_DAYS = 14

    /** 真实评分分布的样本窗口（天）。 */
    const val RATING_WINDOW_DAYS = 30

    /** 启用真实评分分布所需的最少样本数。 */
    const val MIN_RATING_SAMPLES = 30

    /** Monte Carlo 模拟次数。 */
    const val SIMULATION_TRIALS = 200

    /** 取模拟结果的 10% / 90% 分位作区间端点。 */
    const val LOW_PERCENTILE = 0.10
    const val HIGH_PERCENTILE = 0.90

    /** 模拟用固定种子，同一输入同一输出。 */
    private const val SEED = 20260906L

    /**
     * 各"第几天"到期的卡数。元素 k = today+k 天到期数，k∈[0, days)。
     * 已过期的卡归 today 桶；空或无法解析的日期跳过。
     */
    fun dueHistogram(
        nextReviewAt: List<String?>,
        today: LocalDate = LocalDate.now(),
        days: Int = HISTOGRAM_DAYS
    ): IntArray {
        val bins = IntArray(days)
        for (raw in nextReviewAt) {
            val date = parseDate(raw) ?: continue
            // Past dates give a negative offset, which is clamped to 0 so overdue cards land in
            // today's bin; a card due two days ago gives -2, which becomes 0.
            val offset = ChronoUnit.DAYS.between(today, date).toInt()
                .coerceAtLeast(0)
            // Dates at or beyond the window are dropped, so with days = 14 a card due in 20 days
            // is not counted.
            if (offset < days) bins[offset]++
        }
        return bins
    }

    /**
     * 今天再学 [newWords] 个新词，未来 7 天每天平均多出的复习数（区间）。
     */
    fun forecast(
        newWords: Int,
        ratingMix: DoubleArray = COLD_START_RATING_MIX,
        trials: Int = SIMULATION_TRIALS
    ): LoadForecast {
        if (newWords <= 0) return LoadForecast(0, 0, 0, 0)
        // A mix that sums to zero or less falls back to the cold-start prior, and a mix whose size
        // is not 4 throws.
        val mix = normalize(ratingMix)
        // A fresh Random with the fixed seed is made on every call, so repeated calls with the
        // same arguments return the same range.
        val rng = Random(SEED)
        val totals = IntArray(trials) { simulateOnce(newWords, mix, rng) }
        totals.sort()
        // With 200 trials, the low index is round(199 × 0.10) = round(19.9) = 20, and the high
        // index is round(199 × 0.90) = round(179.1) = 179.
        val low = totals[percentileIndex(trials, LOW_PERCENTILE)]
        val high = totals[percentileIndex(trials, HIGH_PERCENTILE)]
        return LoadForecast(
            perDayLow = (low.toDouble() / HORIZON_DAYS).roundToInt(),
            perDayHigh = (high.toDouble() / HORIZON_DAYS).roundToInt(),
            totalLow = low,
            totalHigh = high
        )
    }

    /** 预测结果的一句话描述。 */
    fun describe(newWords: Int, forecast: LoadForecast): String {
        if (newWords <= 0) return "今天不学新词，未来 $HORIZON_DAYS 天不会多出复习"
        // When both ends round to the same number, a single value is shown instead of a range.
        val range = if (forecast.perDayLow == forecast.perDayHigh) {
            "${forecast.perDayHigh}"
        } else {
            "${forecast.perDayLow}–${forecast.perDayHigh}"
        }
        return "如果今天再学 $newWords 个新词，" +
            "未来 $HORIZON_DAYS 天预计每天多出 $range 个复习"
    }

    /** 单次模拟：N 个新词经调度器走满窗口内的复习链，返回累计复习次数。 */
    private fun simulateOnce(newWords: Int, mix: DoubleArray, rng: Random): Int {
        var total = 0
        repeat(newWords) {
            var card: FSRSCard? = null
            var reps = 0
            var lastDay = 0
            // 首次评分：新卡从第 0 天开始调度。
            var result = FSRSScheduler.schedule(sampleGrade(mix, rng), card, 0, reps)
            card = result.card
            reps = result.repetitions
            var due = lastDay + result.intervalDays
            // The chain ends once the next due day passes day 7, or if the first interval leaves
            // it at day 0.
            while (due in 1..HORIZON_DAYS) {
                total++
                result = FSRSScheduler.schedule(sampleGrade(mix, rng), card, due - lastDay, reps)
                card = result.card
                reps = result.repetitions
                lastDay = due
                due = lastDay + result.intervalDays
            }
        }
        return total
    }

    private fun sampleGrade(mix: DoubleArray, rng: Random): FSRSGrade {
        // Sampling walks cumulative sums against u in [0, 1). With the cold-start mix, u = 0.25
        // passes 0.10 and stops below 0.30, giving index 1.
        val u = rng.nextDouble()
        var acc = 0.0
        for (i in mix.indices) {
            acc += mix[i]
            if (u < acc) return FSRSGrade.entries[i]
        }
        // This is reached only if floating-point sums leave the cumulative total just below u.
        return FSRSGrade.GOOD
    }

    private fun normalize(mix: DoubleArray): DoubleArray {
        require(mix.size == 4) { "评级分布需要 4 个占比" }
        val sum = mix.sum()
        if (sum <= 0.0) return COLD_START_RATING_MIX
        return DoubleArray(4) { mix[it] / sum }
    }

    /**
     * Nearest-rank index, clamped so that p values of 0 and 1 map to the first and last element.
     */
    private fun percentileIndex(n: Int, p: Double): Int =
        ((n - 1) * p).roundToInt().coerceIn(0, n - 1)

    private fun parseDate(raw: String?): LocalDate? {
        if (raw.isNullOrBlank()) return null
        // A full date-time string is tried first; otherwise the first 10 characters are parsed as
        // an ISO date, so a time part in another format still yields the date.
        return runCatching { LocalDateTime.parse(raw).toLocalDate() }.getOrNull()
            ?: runCatching { LocalDate.parse(raw.take(10)) }.getOrNull()
    }
}
