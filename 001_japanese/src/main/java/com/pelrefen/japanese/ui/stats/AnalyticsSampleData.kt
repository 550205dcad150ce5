package com.pelrefen.japanese.ui.stats

// ── Sample data ─────────────────────────────────────────────────────────────
internal data class AnalyticsSampleData(
    val totalMastered: Int,
    val studyDays: Int,
    val avgWordsPerDay: Int,
    val currentLevel: String,
    val levelProgress: Float,
    val predictedDays: Int?,
    val dailyWordCounts: List<DailyWordCount>,
    val accuracyTrend: List<AccuracyPoint>,
    val partOfSpeech: List<PartOfSpeechStat>,
    val hardWords: List<HardWord>,
)
