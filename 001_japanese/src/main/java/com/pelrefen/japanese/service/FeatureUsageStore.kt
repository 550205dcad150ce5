/*
 * Keeps a usage score per key that fades over time, stored as a JSON object plus the day it was
 * last saved. Every read recomputes decay from that day, and record, the only writer, saves the
 * decayed and incremented map with today's date, so decay is never applied twice.
 */
package com.pelrefen.japanese.service

import com.pelrefen.japanese.platform.KeyValueStore

import java.time.LocalDate
import java.time.format.DateTimeParseException
import java.time.temporal.ChronoUnit

import kotlin.math.pow

import org.json.JSONObject

class FeatureUsageStore(
    private val prefs: KeyValueStore,
    private val today: () -> LocalDate = { LocalDate.now() },
) {
    fun record(key: String) {
        val scores = decayedScores().toMutableMap()
        // A key at 2.0 saved three days ago becomes 2.0 × 0.9³ = 1.458 before the increment,
        // giving 2.458.
        scores[key] = (scores[key] ?: 0.0) + 1.0
        save(scores)
    }

    fun scores(): Map<String, Double> = decayedScores()

    fun score(key: String): Double = decayedScores()[key] ?: 0.0

    fun ranked(keys: List<String>): List<String> {
        val scores = decayedScores()
        // Ties, including keys with no score, keep their order from keys because the index is the
        // second sort criterion.
        return keys.withIndex()
            .sortedWith(
                compareByDescending<IndexedValue<String>> { scores[it.value] ?: 0.0 }
                    .thenBy { it.index },
            )
            .map { it.value }
    }

    fun reset() {
        prefs.edit().remove(KEY_SCORES).remove(KEY_DAY).apply()
    }

    // Scores decay by DAILY_DECAY per day since the last save; tiny ones are dropped.
    private fun decayedScores(): Map<String, Double> {
        val raw = readRaw()
        if (raw.isEmpty()) return emptyMap()
        val days = daysSinceLastTouch()
        // A same-day read, a missing or unparsable day, or a stored day in the future all return
        // the stored values undecayed.
        if (days <= 0L) return raw
        // A single use of 1.0 drops below DROP_BELOW after 29 days without a save, since 0.9^28 ≈
        // 0.052 but 0.9^29 ≈ 0.047.
        val factor = DAILY_DECAY.pow(days.toDouble())
        return raw.mapValues { (_, v) -> v * factor }
            .filterValues { it >= DROP_BELOW }
    }

    private fun readRaw(): Map<String, Double> {
        // Malformed JSON yields an empty map, and entries that optDouble cannot read as numbers
        // are skipped.
        return runCatching {
            val json = prefs.getString(KEY_SCORES, null) ?: return emptyMap()
            val obj = JSONObject(json)
            obj.keys().asSequence().mapNotNull { k ->
                val v = obj.optDouble(k)
                if (v.isNaN()) null else k to v
            }.toMap()
        }.getOrDefault(emptyMap())
    }

    private fun save(scores: Map<String, Double>) {
        val obj = JSONObject()
        scores.forEach { (k, v) -> obj.put(k, v) }
        prefs.edit()
            .putString(KEY_SCORES, obj.toString())
            .putString(KEY_DAY, today().toString())
            .apply()
    }

    private fun daysSinceLastTouch(): Long {
        val last = prefs.getString(KEY_DAY, null) ?: return 0L
        return try {
            ChronoUnit.DAYS.between(LocalDate.parse(last), today()).coerceAtLeast(0L)
        } catch (e: DateTimeParseException) {
            0L
        }
    }

    companion object {
        const val KEY_SCORES = "home_feature_usage_scores"
        const val KEY_DAY = "home_feature_usage_day"

        const val DAILY_DECAY = 0.9

        const val PROMOTION_THRESHOLD = 3.0

        const val RECENT_THRESHOLD = 1.0

        const val DROP_BELOW = 0.05
    }
}
