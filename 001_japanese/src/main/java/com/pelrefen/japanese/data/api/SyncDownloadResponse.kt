/*
 * Carries the word progress, daily stats and optional daily words returned by a sync download.
 */
package com.pelrefen.japanese.data.api

/**
 * daily_words defaults to null when not supplied.
 */
data class SyncDownloadResponse(
    val word_progress: List<WordProgressSync>,
    val daily_stats: List<DailyStatsSync>,
    val daily_words: List<DailyWordSync>? = null
)
