/*
 * Holds one month's study totals, check-in days and longest streak; the optional fields default to
 * empty, zero or false.
 */
package com.pelrefen.japanese.ui.components

import java.time.YearMonth

data class MonthlySummaryData(
    val month: YearMonth,
    val wordsLearned: Int,
    val wordsReviewed: Int,
    val studyMinutes: Int,
    val checkinDays: Int,
    val maxStreak: Int,
    val checkedInDates: Set<Int> = emptySet(),
    val grammarPoints: Int = 0,
    val conjugationReps: Int = 0,
    val canGoForward: Boolean = false,
)
