/*
 * Holds answered and correct counts for each round of a memory workout and derives per-round and
 * overall percentages and display text from them. RoundLine clamps its counts on construction, so
 * every derived value sees answered ≥ 0 and 0 ≤ correct ≤ answered. The overall totals are
 * re-summed from the rounds on each access and go through the same percent and percentText helpers
 * as each round.
 */
package com.pelrefen.japanese.service

import kotlin.math.max

/**
 * 一次记忆训练三轮的正确率汇总。一轮未答记 0/0（显示 "—"），任一轮有作答即显示综合正确率。
 */
data class WorkoutAccuracySummary(val rounds: List<RoundLine>) {
    /** 单轮正确率行：label / 已答题目数 / 答对数。 */
    class RoundLine(val label: String, answered: Int, correct: Int) {
        /**
         * A negative answered count becomes 0, and correct is clamped into 0..answered, so
         * answered 5 with correct 9 is stored as 5/5.
         */
        val answered: Int = max(0, answered)
        val correct: Int = correct.coerceIn(0, this.answered)

        /** 百分比，未答题记 null（显示 "—"）。 */
        val percent: Int? get() = WorkoutAccuracySummary.percent(correct, answered)
        val percentText: String get() = WorkoutAccuracySummary.percentText(percent)
        /** "correct/answered"，如 "7/10"。 */
        val countText: String get() = "$correct/$answered"

        /**
         * Equality is written by hand because RoundLine is not a data class, and it compares the
         * clamped values, so RoundLine("a", -3, 2) equals RoundLine("a", 0, 0).
         */
        override fun equals(other: Any?): Boolean = other is RoundLine &&
            other.label == label && other.answered == answered && other.correct == correct
        override fun hashCode(): Int = 31 * (31 * label.hashCode() + answered) + correct
    }

    /** 总已答题目数。 */
    val answered: Int get() = rounds.sumOf { it.answered }
    /** 总答对数。 */
    val correct: Int get() = rounds.sumOf { it.correct }
    /** 综合百分比，未答题记 null（显示 "—"）。 */
    val percent: Int? get() = WorkoutAccuracySummary.percent(correct, answered)
    val percentText: String get() = WorkoutAccuracySummary.percentText(percent)

    companion object {
        /** 三轮行标签。 */
        const val RECOGNIZE_LABEL = "翻卡认词（自评）"
        const val LISTEN_LABEL = "听音选义"
        const val OUTPUT_LABEL = "看义写假名"

        /** 四舍五入的百分比；未答题（分母 0）返回 null。 */
        fun percent(correct: Int, answered: Int): Int? {
            if (answered <= 0) return null
            val c = correct.coerceIn(0, answered)
            // Adding answered before the integer division rounds half up: 1 of 8 gives (200 + 8) /
            // 16 = 13, and 7 of 10 gives 1410 / 20 = 70.
            return (c * 200 + answered) / (2 * answered)
        }

        /** 百分比文本；未答题（null）显示 "—"。 */
        fun percentText(percent: Int?): String = percent?.let { "$it%" } ?: "—"
    }
}
