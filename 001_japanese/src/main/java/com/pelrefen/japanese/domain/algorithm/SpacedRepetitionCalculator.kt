/*
 * Computes one SM-2 review step: from a 0-5 quality grade and a card's current ease factor,
 * interval and repetition count, it returns the new factor, next interval in days, repetition
 * count and a status label, and an optional speed gate can lower that label.
 */
package com.pelrefen.japanese.domain.algorithm

import kotlin.math.max
import kotlin.math.min

// SM-2:
//   EF' = max(1.3, EF + 0.1 - (5-q) * (0.08 + (5-q) * 0.02))
//   intervals: q<3 → 1 ; rep1 → 1 ; rep2 → 6 ; else min(int * EF, 365)
//   status: 0 learning / 1-2 fuzzy / 3-5 mastered / 6+ expert
object SpacedRepetitionCalculator {

    fun calculate(
        quality: Int,                  // 0-5
        easeFactor: Double,
        intervalDays: Int,
        repetitions: Int,
        avgResponseMs: Int? = null,
        speedGateEnabled: Boolean = false,
        speedThresholdMs: Int = 2000
    ): SM2Result {
        // Worked example: quality 5 adds 0.1, while quality 3 gives EF + 0.1 - 2 × (0.08 + 0.04) =
        // EF - 0.14; the 1.3 floor stops repeated low grades from pushing the factor lower.
        val newEF = max(1.3, easeFactor + 0.1 - (5 - quality) * (0.08 + (5 - quality) * 0.02))
        val newRepetitions: Int
        val newInterval: Int
        // Any grade below 3 resets the streak to zero, so the card starts again at a one-day
        // interval.
        if (quality < 3) {
            newRepetitions = 0
            newInterval = 1
        } else {
            newRepetitions = repetitions + 1
            // From the third success on, the previous interval is scaled by the new factor, e.g. 6
            // days × 2.5 = 15, truncated to whole days and capped at 365.
            newInterval = when (newRepetitions) {
                1 -> 1
                2 -> 6
                else -> min((intervalDays * newEF).toInt(), 365)
            }
        }
        // The status depends only on the streak length, so a failed grade always yields
        // "learning".
        val baseStatus = when (newRepetitions) {
            0 -> "learning"
            in 1..2 -> "fuzzy"
            in 3..5 -> "mastered"
            else -> "expert"
        }
        // Speed gate: when the status would be mastered/expert but the user was slow
        // (avg response > threshold), demote the status to "fuzzy". The SM-2
        // ease factor and interval are left unchanged.
        val finalStatus = if (speedGateEnabled &&
            avgResponseMs != null &&
            avgResponseMs > speedThresholdMs &&
            (baseStatus == "mastered" || baseStatus == "expert")
        ) "fuzzy" else baseStatus
        return SM2Result(
            newEF,
            newInterval,
            newRepetitions,
            finalStatus
        )
    }
}
