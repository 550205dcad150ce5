/*
 * Checks whether today's in-app answer accuracy falls well below what history predicts for today's
 * mix of questions. The suspend assess loads log rows from the DAO and turns each into a Sample
 * with toSample. It then passes them to the pure assess, which computes one accuracy per layer
 * from earlier days. Today's accuracy is compared with the average of those layer accuracies over
 * today's questions.
 */
package com.pelrefen.japanese.service

import com.pelrefen.japanese.data.db.dao.ErrorInterventionDao
import com.pelrefen.japanese.data.db.dao.ReviewLogFatigueRow
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId

/**
 * 疲劳/易错时段检测。
 *
 * 只看 APP 内答题正误。
 *
 * 判定是**分层**的：把历史按 题型×记忆层 归到各自的基准，再用基准算一个
 * “按今天的难度本该答对多少”的期望。只有**实答比期望低很多**才算疲劳。
 *
 * 为什么必须分层：今天题目里各层的比例变了，实答就会**平白低于**全局
 * 基准——纯粹是题目难度变了，却会被误判成用户累了。
 *
 * 宁可漏判也不误判：样本不够时一律返回 Unknown，等同于“不干预”。
 */
object FatigueDetector {

    /** 基准取最近多少天。要够长才稳定，要够短才代表现在的状态。 */
    const val BASELINE_DAYS = 14

    /** 某一层历史样本低于这个数，这一层就不进基准。 */
    const val MIN_LAYER_SAMPLES = 30

    /** 今天作答低于它，还不足以下定论。 */
    const val MIN_TODAY_SAMPLES = 12

    /** 实答比期望低出这么多，才判定为疲劳。 */
    const val DROP_THRESHOLD = 0.15

    data class Sample(
        val questionType: String,
        val isNewWord: Boolean,
        val correct: Boolean,
        val isToday: Boolean,
        val hintUsed: Boolean = false,
    ) {
        /**
         * Baselines and today's filter both key on this string, for example "kanji|new" versus
         * "kanji|review".
         */
        val layer: String get() = "$questionType|${if (isNewWord) "new" else "review"}"
    }

    sealed class Verdict {
        /** 基准样本不足，或今天作答不够——不下结论。 */
        data object Unknown : Verdict()
        /** 状态正常。 */
        data object Fresh : Verdict()
        /** 按今天的难度本该答对 [expectedAccuracy]，实际只有 [todayAccuracy]。 */
        data class Tired(
            val todayAccuracy: Double,
            val expectedAccuracy: Double,
            val todaySamples: Int,
        ) : Verdict()
    }

    /** 传入的是已经归好类的作答，便于用合成数据验证。 */
    fun assess(rawSamples: List<Sample>): Verdict {
        // 先把带提示的排除：拿提示才答对的，既不该抬高基准，也不该当成今天的表现。
        val samples = rawSamples.filterNot { it.hintUsed }

        // 基准：只用历史（非今天），按 题型×记忆层 各算一个正确率，样本够的才进
        val baseline = samples
            .filter { !it.isToday }
            .groupBy { it.layer }
            .filterValues { it.size >= MIN_LAYER_SAMPLES }
            .mapValues { (_, ss) -> ss.count { it.correct }.toDouble() / ss.size }

        // 基准层里一层都没有，说明历史太少，没法给期望，不下结论
        if (baseline.isEmpty()) return Verdict.Unknown

        // 今天在基准层覆盖范围内的作答——不在基准里的层说不出期望，不参与判定
        val today = samples.filter { it.isToday && it.layer in baseline }
        if (today.size < MIN_TODAY_SAMPLES) return Verdict.Unknown

        val todayAccuracy = today.count { it.correct }.toDouble() / today.size

        // 期望 = 今天每道题按其所在层的基准正确率加权。同样的难度本该答对这么多。
        val expected = today.sumOf { baseline.getValue(it.layer) } / today.size

        // Worked example: baseline A=0.9 and B=0.6, with 8 of today's answers in A and 4 in B.
        // Expected is (7.2+2.4)/12=0.8. With 7/12≈0.583 correct, 0.583<0.65 gives Tired. With
        // 8/12≈0.667 correct, the result is Fresh.
        return if (todayAccuracy < expected - DROP_THRESHOLD)
            Verdict.Tired(todayAccuracy, expected, today.size)
        else Verdict.Fresh
    }

    /** 从库里取数据再判定。读不到就按 Unknown——检测失败绝不影响答题。 */
    suspend fun assess(
        dao: ErrorInterventionDao,
        now: OffsetDateTime = OffsetDateTime.now(),
    ): Verdict {
        val since = now.minusDays(BASELINE_DAYS.toLong()).toString()
        // Any exception from the query becomes an empty list, which ends in Unknown because no
        // baseline layer can form.
        val rows = runCatching { dao.fatigueRows(since) }.getOrDefault(emptyList())
        return assess(rows.map { it.toSample(now.toLocalDate()) })
    }

    /** 把一行 log 映射成判定用的样本。纯函数，无 I/O，便于单测。 */
    fun ReviewLogFatigueRow.toSample(today: LocalDate): Sample {
        // 作答前还是 new 状态，或复习次数为 0 = 那时是生词
        val isNewWord = stateBefore?.let {
            // A null stateBefore counts as a new word. The patterns expect compact JSON with no
            // spaces, and the trailing [,}] matches only a value of exactly 0.
            NEW_STATUS.containsMatchIn(it) || ZERO_REPS.containsMatchIn(it)
        } ?: true

        // An unparseable timestamp yields a null day, so isToday is false and the row counts as
        // history.
        val day = runCatching {
            OffsetDateTime.parse(occurredAt)
                .atZoneSameInstant(ZoneId.systemDefault())
                .toLocalDate()
        }.getOrNull()

        // Only a verdict string exactly equal to "correct" counts as correct. Every other value
        // counts as wrong.
        return Sample(
            questionType = questionType,
            isNewWord = isNewWord,
            correct = verdict == "correct",
            isToday = day == today,
            hintUsed = hintUsed,
        )
    }

    private val NEW_STATUS = Regex("\"status\":\"new\"")
    private val ZERO_REPS = Regex("\"repetitions\":0[,}]")

    const val TIRED_NOTE = "今天状态似乎不太好。我们先把最重要的几个复习完，新词今天少一点。"
}
