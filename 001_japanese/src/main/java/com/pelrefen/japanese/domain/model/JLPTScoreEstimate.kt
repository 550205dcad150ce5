/*
 * Turns a JLPT level number plus mastery and accuracy percentages into a reference score out of
 * 180 and compares it with that level's pass line. Callers go through estimate or estimateMock in
 * the companion. Both look up the pass line first and return null for an unknown level or for
 * fewer than MIN_SAMPLE answers. A non-null result from estimate therefore carries a level from 1
 * to 5, a score clamped to 0..180 and a confidence tier taken from the answer count. The instance
 * itself only exposes views derived from those fields.
 */
package com.pelrefen.japanese.domain.model

import kotlin.math.roundToInt

/**
 * 把已掌握单词量换算为「JLPT 心中分数」参考值（满分 180，≥ 及格线为通过）。
 *
 * est = (掌握率 × 0.6 + 正确率 × 0.4) × 180。各级及格线：
 *   N5 80 / N4 90 / N3 95 / N2 90 / N1 100。
 *
 * 这里只产出「参考分数」以及「离及格线差多少分」，不做真实考试模拟。
 */
data class JLPTScoreEstimate(
    /** 1-5 的级别编号。 */
    val level: Int,
    /** 估算分数 0-180。 */
    val score: Int,
    /** 本级总分及格线（满分 180）。 */
    val passLine: Int,
    /** 用来估算的已答题目数，用于提示样本充足度。 */
    val sampleSize: Int,
    /** 当前样本水平是否足够稳定；低于阈值时在 UI 上提示“仅供参考”。 */
    val confidence: Confidence,
) {
    enum class Confidence(val label: String) {
        LOW("样本还少，仅供参考"),
        MEDIUM("已有一定参考价值"),
        HIGH("样本充足"),
    }

    /** 是否达到心中分数及格线。 */
    val isPass: Boolean get() = score >= passLine

    /** 返回 "N?" 形式的级别标签。 */
    val levelLabel: String get() = "N$level"

    /** 当分数 < [passLine] 时，正值表示距离及格线还差多少分。 */
    val gapToPass: Int get() = passLine - score

    companion object {
        /** JLPT 每个考级满分 180。 */
        const val FULL_SCORE = 180

        /** 估算所需的最少答题数。 */
        const val MIN_SAMPLE = 20

        /** 把 JLPT 级别编号（1-5）映射到及格线（满分 180）。 */
        fun passLine(level: Int?): Int? = when (level) {
            1 -> 100
            2 -> 90
            3 -> 95
            4 -> 90
            5 -> 80
            else -> null
        }

        /** 真题库 slug -> 级别的映射。 */
        fun levelFromBankSlug(slug: String?): Int? = when (slug?.lowercase()) {
            "n1" -> 1
            "n2" -> 2
            "n3" -> 3
            "n4" -> 4
            "n5" -> 5
            else -> null
        }

        /**
         * 用于学习主路径：以已掌握词量 + 累计正确率估算分数。
         *
         * - [mastery]：已掌握词 / 该级总词，0-100。
         * - [accuracy]：累计学习答对率，0-100。
         * - [done]：累计答题数，用于决定置信与是否展示。
         */
        fun estimate(
            level: Int?,
            mastery: Double,
            accuracy: Double,
            done: Int,
        ): JLPTScoreEstimate? {
            val lv = level ?: return null
            // passLine knows only 1 to 5, so a level such as 0 or 6 yields no estimate at all
            // rather than a score against a made-up line.
            val pass = passLine(lv) ?: return null
            // 样本太少时估算方差很大，直接不展示。
            if (done < MIN_SAMPLE) return null
            // Out-of-range inputs are clamped before weighting, so a mastery of 120 counts as 100
            // and a negative accuracy counts as 0.
            val m = mastery.coerceIn(0.0, 100.0) / 100.0
            val a = accuracy.coerceIn(0.0, 100.0) / 100.0
            // 掌握率 60% + 正确率 40%。
            val progress = 0.6 * m + 0.4 * a
            // For mastery 50 and accuracy 80: m = 0.5, a = 0.8, progress = 0.3 + 0.32 = 0.62, and
            // 180 × 0.62 = 111.6 rounds to 112.
            val score = (FULL_SCORE * progress).roundToInt().coerceIn(0, FULL_SCORE)
            val confidence = when {
                // The tier boundaries are exclusive on the upper side: 59 answers give LOW, 60
                // give MEDIUM, and 150 give HIGH.
                done < 60 -> Confidence.LOW
                done < 150 -> Confidence.MEDIUM
                else -> Confidence.HIGH
            }
            return JLPTScoreEstimate(lv, score, pass, done, confidence)
        }

        /**
         * 用于真题库场景：用这次整场的正确率换算，
         * 把这次的正确率同时作为“掌握率”和“正确率”输入。
         */
        fun estimateMock(level: Int?, accuracy: Double, answered: Int): JLPTScoreEstimate? =
            estimate(level, accuracy, accuracy, answered)
    }
}
