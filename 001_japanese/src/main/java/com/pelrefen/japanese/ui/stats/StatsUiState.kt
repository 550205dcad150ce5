/*
 * Holds one immutable snapshot of what the statistics view shows: today's counts, streaks,
 * calendar check-ins, trends, missions, XP and retention. Every field has a default, so a bare
 * constructor call gives a loading state with zeroed counts and empty lists.
 */
package com.pelrefen.japanese.ui.stats

import com.pelrefen.japanese.domain.model.DailyMission
import com.pelrefen.japanese.service.RetentionSnapshot
import com.pelrefen.japanese.service.SessionRecorder
import java.time.YearMonth
import kotlin.Pair

/**
 * calendarMonth reads the system clock whenever it is defaulted, but copy() keeps the existing
 * month; retention stays null until a snapshot is supplied.
 */
data class StatsUiState(
    val wordsLearned: Int = 0,
    val wordsReviewed: Int = 0,
    val studyMinutes: Int = 0,
    val currentStreak: Int = 0,
    val maxStreak: Int = 0,
    val totalLearned: Int = 0,
    val totalStudyDays: Int = 0,
    val calendarMonth: YearMonth = YearMonth.now(),
    val checkedInDates: Set<String> = emptySet(),
    val weeklyTrend: List<Pair<String, Int>> = emptyList(),
    val recentTrend: List<SessionRecorder.TrendDay> = emptyList(),
    val calendarWeekTrend: List<SessionRecorder.TrendDay> = emptyList(),
    val todayLearnedIds: List<Long> = emptyList(),
    val todayReviewedIds: List<Long> = emptyList(),
    val weeklyWordsReviewed: Int = 0,
    val weeklyStudyMinutes: Int = 0,
    val isLoading: Boolean = true,
    val dailyMissions: List<DailyMission> = emptyList(),
    val todayXP: Int = 0,
    val totalXP: Int = 0,
    val allMissionsCompleted: Boolean = false,
    val isCheckedIn: Boolean = false,
    val retention: RetentionSnapshot? = null,
)
