/*
 * Gathers everything the Home screen shows in one pass and publishes it with a single state update
 * at the end. The sources are preferences, today's counts, the streak, per-level word totals,
 * missions and XP, recovery state, retention and the 30-day rating mix. The one readTodayCounts
 * snapshot feeds both scheduleReminders and counts.applyTo, so reminders and the displayed counts
 * agree. Calls outside try blocks, such as the mistake count, learned counts and missions, let
 * exceptions escape before the final update.
 */
package com.pelrefen.japanese.ui.home

import com.pelrefen.japanese.domain.model.OtherLevelReviewPrompt
import com.pelrefen.japanese.service.RecoveryPlanner
import com.pelrefen.japanese.service.RetentionMetrics
import com.pelrefen.japanese.service.SenseUnitPolicy
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.flow.update

/**
 * Loads the Home screen data and publishes it to [HomeViewModel.uiState].
 * Optional sections (other-level reviews, favorites, recovery offer, retention,
 * rating mix, daily sense-unit batch) fall back to empty/null values on failure.
 */
internal suspend fun HomeViewModel.loadDataBody(silent: Boolean) {
    // When silent is true the loading flag is never raised here, but the final update still sets
    // it to false.
    if (!silent) {
        _uiState.update { it.copy(isLoading = true) }
    }
    // Read the store once and reuse it for the whole pass.
    val prefs = this.prefs
    // The elvis keeps jlptTarget non-null because getString is declared nullable even with a
    // default.
    val jlptTarget = prefs.getString("jlpt_target", "N5") ?: "N5"
    val setupGuideShown = prefs.getBoolean("setup_guide_shown", false)

    val counts = readTodayCounts(jlptTarget)
    val dailyTarget = counts.dailyTarget
    val reviewCount = counts.reviewCount

    val streak = sessionRecorder.computeCurrentStreak()

    val otherLevelDue = try {
        wordRepo.dueReviewCountsByLevel(jlptTarget)
    } catch (e: Throwable) { emptyList() }
    // The prompt is chosen from the due counts together with prefs, so an empty list from a failed
    // query still reaches it.
    val otherLevelPrompt = OtherLevelReviewPrompt.next(otherLevelDue, prefs)
    val mistakeCount = wordRepo.getMistakeWordCount()
    val favoriteCount = try { wordRepo.getFavoriteWordIds().size } catch (e: Throwable) { 0 }

    val totalLearned = wordRepo.getTotalLearnedCount()
    // Learned / total word counts for the currently selected level.
    val learnedInSource = wordRepo.getLearnedCountByLevel(jlptTarget)
    val totalWordCount = wordRepo.getWordCountByLevel(jlptTarget)

    val missions = missionService.getTodayMissions()
    val todayXP = missionService.getTodayXP()
    val totalXP = missionService.getTodayTotalXP()
    val isCheckedIn = sessionRecorder.isCheckedInToday()

    // A single date read serves the recovery check, retention and the daily batch, so all of them
    // use the same day.
    val offerToday = LocalDate.now()
    val metrics = app.metricsStore
    val recoveryState = RecoveryPlanner.activeState(prefs, offerToday)
    // A recovery offer is only made when no recovery plan is active and the offer
    // has not already been dismissed today.
    val offerCandidate = try {
        when {
            recoveryState != null -> null
            // The dismissal is matched as a LocalDate string, so it suppresses the offer only on
            // the same calendar day.
            prefs.getString("recovery_offer_dismissed_date", null) == offerToday.toString() -> null
            else -> {
                val daysSinceLastStudy = metrics.lastStudyDate()?.let {
                    // For example, a last study three days before today gives 3; with no recorded
                    // study the value stays null and goes to shouldOffer as null.
                    ChronoUnit.DAYS.between(it, offerToday).toInt()
                }
                // The offer carries today's reviewCount rather than a flag.
                if (RecoveryPlanner.shouldOffer(daysSinceLastStudy, reviewCount, dailyTarget)) reviewCount else null
            }
        }
    } catch (e: Throwable) { null }

    val todayDate = offerToday
    val retention = try {
        val allProg = app.database.progressDao().getProgressByLevel(jlptTarget)
        val wrongs = metrics.lastVerdictWrongContentIds()
        RetentionMetrics.compute(allProg, 0, wrongs, todayDate)
    } catch (e: Throwable) { null }

    // Rating distribution over the last 30 days; null when nothing was recorded.
    val ratingMix: List<Double>? = try {
        // The cutoff is an offset timestamp string 30 days before now.
        val since = OffsetDateTime.now().minusDays(30).toString()
        val sums = metrics.ratingDistribution(since, 30)
        // A null result stays null; otherwise the sums are copied into a List.
        sums?.let { list -> list.toList() }
    } catch (e: Throwable) { null }

    try {
        SenseUnitPolicy.runDailyIfNeeded(prefs, app.database, metrics, offerToday)
    } catch (e: Throwable) { /* daily batch is best-effort; never block loadData */ }

    // Reminders are scheduled before the state update, using the same streak, check-in and counts
    // values.
    scheduleReminders(streak, isCheckedIn, dailyTarget, counts)
    _uiState.update {
        counts.applyTo(
            it.copy(
                otherLevelDue = otherLevelDue,
                otherLevelPrompt = otherLevelPrompt,
                currentStreak = streak,
                mistakeCount = mistakeCount,
                favoriteCount = favoriteCount,
                dailyMissions = missions,
                totalLearned = totalLearned,
                learnedInSource = learnedInSource,
                totalWordCount = totalWordCount,
                isLoading = false,
                selectedLevel = jlptTarget,
                todayXP = todayXP,
                totalXP = totalXP,
                isCheckedIn = isCheckedIn,
                showSetupGuide = !setupGuideShown,
                recoveryOfferDueCount = offerCandidate,
                recoveryState = recoveryState,
                // Retention stats fall back to empty/zero when the retention compute failed.
                fadingIds = retention?.fadingIds ?: emptyList(),
                fadingPredictedSolid = retention?.predictedSolid ?: 0,
                ratingMix = ratingMix,
            )
        )
    }
    // This is called after the state update, outside the update block.
    refreshTodayRemaining()
}
