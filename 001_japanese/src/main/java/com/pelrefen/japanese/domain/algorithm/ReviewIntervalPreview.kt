/*
 * For each review rating, computes how many days until the next review if that rating were chosen
 * now, and turns a day count into a short label. Each per-rating call first checks whether a
 * same-day re-review keeps the stored schedule. Otherwise it rebuilds inputs from stored progress,
 * or from defaults for an unseen word, and runs either the FSRS scheduler or the SM-2 calculator,
 * using only the resulting interval. Stored timestamps are ISO local date-time strings, and
 * unparseable ones count as absent.
 */
package com.pelrefen.japanese.domain.algorithm

import com.pelrefen.japanese.data.db.entity.GuestWordProgress
import com.pelrefen.japanese.domain.model.ReviewRating
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * 本地调度预览：计算各评分档对应的复习间隔，供选档前展示"下次复习"时间。
 */
object ReviewIntervalPreview {

    private val dateTimeFormatter: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME

    fun intervalDays(
        progress: GuestWordProgress?,
        algorithm: ReviewAlgorithm,
        speedGateEnabled: Boolean = false,
        speedThresholdMs: Int = 2_000,
        now: LocalDateTime = LocalDateTime.now()
    ): Map<ReviewRating, Int> {
        // Every rating is evaluated against the same `now`, so the previews stay consistent with
        // each other.
        return ReviewRating.entries.associateWith { rating ->
            intervalDays(
                rating = rating,
                progress = progress,
                algorithm = algorithm,
                speedGateEnabled = speedGateEnabled,
                speedThresholdMs = speedThresholdMs,
                now = now
            )
        }
    }

    fun keepsSchedule(progress: GuestWordProgress?, rating: ReviewRating, at: LocalDateTime): Boolean {
        if (progress == null || progress.status == "new") return false
        val last = parse(progress.lastReviewedAt) ?: return false
        // Only a second review on the same calendar date can keep the schedule, and only for
        // FAMILIAR or EASY.
        if (last.toLocalDate() != at.toLocalDate()) return false
        return rating == ReviewRating.FAMILIAR || rating == ReviewRating.EASY
    }

    fun intervalDays(
        rating: ReviewRating,
        progress: GuestWordProgress?,
        algorithm: ReviewAlgorithm,
        speedGateEnabled: Boolean,
        speedThresholdMs: Int,
        now: LocalDateTime
    ): Int {
        if (keepsSchedule(progress, rating, now)) {
            val keptIntervalDays = parse(progress?.nextReviewAt)?.let { nextReview ->
                // 按实际秒差向上取整换算为天数，至少 1 天。
                val seconds = ChronoUnit.SECONDS.between(now, nextReview)
                // Example: nextReviewAt 36 hours after now gives 129600 s / 86400 = 1.5, which
                // rounds up to 2. An overdue date gives a negative count and is coerced to 1.
                ceil(seconds / 86_400.0).toInt().coerceAtLeast(1)
            }
            if (keptIntervalDays != null) return keptIntervalDays
        }
        // A word with no progress uses ease 2.5, interval 0 and zero repetitions.
        val easeFactor = progress?.easeFactor ?: 2.5
        val intervalDays = progress?.intervalDays ?: 0
        val consecutive = progress?.repetitions ?: 0
        val avgResponseMs = progress?.avgResponseMs
        return when (algorithm) {
            ReviewAlgorithm.FSRS -> {
                // A stored FSRS card takes priority; otherwise one is derived from the SM-2
                // fields.
                val card = progress?.fsrsCard
                    ?: FSRSScheduler.cardFromLegacy(easeFactor, intervalDays, consecutive)
                val elapsed = FSRSScheduler.elapsedDays(parse(progress?.lastReviewedAt), now)
                FSRSScheduler.schedule(
                    grade = FSRSGrade.from(rating),
                    card = card,
                    elapsedDays = elapsed,
                    repetitions = consecutive,
                    avgResponseMs = avgResponseMs,
                    speedGateEnabled = speedGateEnabled,
                    speedThresholdMs = speedThresholdMs
                ).intervalDays
            }
            ReviewAlgorithm.SM2 -> SpacedRepetitionCalculator.calculate(
                quality = rating.quality,
                easeFactor = easeFactor,
                intervalDays = intervalDays,
                repetitions = consecutive,
                avgResponseMs = avgResponseMs,
                speedGateEnabled = speedGateEnabled,
                speedThresholdMs = speedThresholdMs
            ).intervalDays
        }
    }

    fun label(days: Int): String {
        return when {
            days <= 1 -> "明天"
            days < 45 -> "${days}天"
            // Example: 44 shows as days, 45 gives 45 / 30 = 1.5, which rounds to about 2 months,
            // and 400 gives about 1 year.
            days < 365 -> "约${(days / 30.0).roundToInt()}个月"
            else -> "约${(days / 365.0).roundToInt()}年"
        }
    }

    private fun parse(text: String?): LocalDateTime? {
        if (text == null) return null
        return runCatching { LocalDateTime.parse(text, dateTimeFormatter) }.getOrNull()
    }
}
