/*
 * One day's study totals; every field after study_minutes has a default, so callers may omit them.
 */
package com.pelrefen.japanese.data.api

data class DailyStatsSync(
    val date: String,
    val checked_in: Boolean,
    val words_learned: Int,
    val words_reviewed: Int,
    val study_minutes: Int,
    val word_counts_legacy: Boolean = false,
    val grammar_learned: Int = 0,
    val grammar_reviewed: Int = 0,
    val conjugation_reps: Int = 0
)
