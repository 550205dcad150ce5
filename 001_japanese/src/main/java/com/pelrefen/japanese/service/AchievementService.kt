/*
 * Tracks which achievements a learner has unlocked and grants new ones from session and progress
 * figures the caller passes in. Each unlock is stored as a millisecond timestamp under its own
 * "achievement_"-prefixed key. getUnlockedMap reads these back, and tryUnlock adds one, so every
 * grant goes through tryUnlock and is reported only the first time. Study modes are recorded in
 * two string sets: an all-time set and a per-day set tagged with the local date.
 * checkAndGrantAchievements records the session's mode before it reads the all-time set.
 */
package com.pelrefen.japanese.service

import com.pelrefen.japanese.domain.model.AchievementType
import com.pelrefen.japanese.domain.model.JLPTLevel
import com.pelrefen.japanese.domain.model.StudyMode
import com.pelrefen.japanese.domain.model.UserAchievement
import com.pelrefen.japanese.platform.PlatformContext
import java.time.LocalDate
import java.util.Calendar
import java.util.Date

/**
 * Handles achievement checking, granting, and persistence.
 *
 * Unlocked achievements are stored in the "achievements" key-value store.
 */
class AchievementService(context: PlatformContext) {

    private val prefs = context.prefs("achievements")
    private val unlockedKey = "unlocked_achievements"
    private val usedModesKey = "used_study_modes"

    private companion object {
        /** Modes used today — reset when the local date changes. */
        const val TODAY_MODES_KEY = "used_study_modes_today"
        /**
         * Holds the date string written by the last recordModeUsed call. getModesUsedToday
         * compares it with today's string to decide whether the stored daily set is still current.
         */
        const val TODAY_MODES_DATE_KEY = "used_study_modes_today_date"
    }

    /**
     * Builds one entry per AchievementType in enum order. Locked types use the one-argument
     * constructor, and unlocked ones carry their stored timestamp as a Date.
     */
    fun getAllAchievements(): List<UserAchievement> {
        val unlockedMap = getUnlockedMap()
        return AchievementType.entries.map { type ->
            val unlockedAt = unlockedMap[type.id]
            if (unlockedAt != null) {
                UserAchievement(type, true, Date(unlockedAt))
            } else {
                UserAchievement(type)
            }
        }
    }

    /**
     * Checks all relevant achievements for the current user state.
     * Returns newly unlocked achievements.
     */
    fun checkAndGrantAchievements(
        currentStreak: Int,
        totalMastered: Int,
        sessionCorrect: Int,
        sessionTotal: Int,
        isReviewSession: Boolean,
        todayWordsLearned: Int = 0,
        masteredByLevel: Map<JLPTLevel, Int> = emptyMap(),
        levelWordCounts: Map<JLPTLevel, Int> = emptyMap(),
        sessionMode: StudyMode? = null
    ): List<UserAchievement> {
        // Each tryUnlock reads and rewrites the whole store, so one check can write several times.
        // The list only receives types that were not already unlocked before this call.
        val newlyUnlocked = mutableListOf<UserAchievement>()

        // Streak achievements
        val streakMap = listOf(
            7 to AchievementType.STREAK_7,
            14 to AchievementType.STREAK_14,
            30 to AchievementType.STREAK_30,
            60 to AchievementType.STREAK_60,
            100 to AchievementType.STREAK_100,
            200 to AchievementType.STREAK_200,
            365 to AchievementType.STREAK_365,
        )
        // Thresholds are cumulative, so a first check with a streak of 30 returns STREAK_7,
        // STREAK_14 and STREAK_30 together.
        for ((threshold, type) in streakMap) {
            if (currentStreak >= threshold) {
                tryUnlock(type)?.let { newlyUnlocked.add(it) }
            }
        }

        // Word mastery achievements
        val wordsMap = listOf(
            100 to AchievementType.WORDS_100,
            500 to AchievementType.WORDS_500,
            1000 to AchievementType.WORDS_1000,
            2000 to AchievementType.WORDS_2000,
            3000 to AchievementType.WORDS_3000,
            5000 to AchievementType.WORDS_5000,
        )
        for ((threshold, type) in wordsMap) {
            if (totalMastered >= threshold) {
                tryUnlock(type)?.let { newlyUnlocked.add(it) }
            }
        }

        // JLPT level completion achievements
        val levelAchievements = listOf(
            JLPTLevel.N5 to AchievementType.LEVEL_N5,
            JLPTLevel.N4 to AchievementType.LEVEL_N4,
            JLPTLevel.N3 to AchievementType.LEVEL_N3,
            JLPTLevel.N2 to AchievementType.LEVEL_N2,
            JLPTLevel.N1 to AchievementType.LEVEL_N1,
        )
        for ((level, type) in levelAchievements) {
            val mastered = masteredByLevel[level] ?: 0
            val total = levelWordCounts[level] ?: 0
            // Requiring total > 0 stops a level with no known word count from counting as
            // complete, since 0 mastered >= 0 total would otherwise hold.
            if (total > 0 && mastered >= total) {
                tryUnlock(type)?.let { newlyUnlocked.add(it) }
            }
        }

        // Mode discovery achievements — accumulate via recordModeUsed then check
        if (sessionMode != null) recordModeUsed(sessionMode)
        // Read after recording, so this session's mode counts in the same check.
        val usedModes = getUsedModes()
        val modeAchievements = listOf(
            StudyMode.CLASSIC to AchievementType.MODE_CLASSIC,
            StudyMode.SIMPLE to AchievementType.MODE_SIMPLE,
            StudyMode.LISTEN to AchievementType.MODE_LISTEN,
            StudyMode.BROWSE to AchievementType.MODE_BROWSE,
            StudyMode.SPELL to AchievementType.MODE_SPELL,
            StudyMode.DICTATION to AchievementType.MODE_DICTATION,
            StudyMode.TEST to AchievementType.MODE_TEST,
            StudyMode.REVIEW to AchievementType.MODE_REVIEW,
        )
        for ((mode, type) in modeAchievements) {
            // Modes recorded in earlier sessions still count, so any later check grants a mode
            // achievement for a mode already used.
            if (mode.rawValue in usedModes) {
                tryUnlock(type)?.let { newlyUnlocked.add(it) }
            }
        }

        // First review
        if (isReviewSession) {
            tryUnlock(AchievementType.FIRST_REVIEW)?.let { newlyUnlocked.add(it) }
        }

        // Perfect session
        if (sessionTotal > 0 && sessionCorrect == sessionTotal) {
            tryUnlock(AchievementType.PERFECT_SESSION)?.let { newlyUnlocked.add(it) }
        }

        // Accuracy 90% (session has enough answers)
        if (sessionTotal >= 50 && sessionCorrect.toDouble() / sessionTotal >= 0.90) {
            tryUnlock(AchievementType.ACCURACY_90)?.let { newlyUnlocked.add(it) }
        }

        // Accuracy 100% (short perfect session: 20+ answers, 0 errors)
        if (sessionTotal >= 20 && sessionCorrect == sessionTotal) {
            tryUnlock(AchievementType.ACCURACY_100)?.let { newlyUnlocked.add(it) }
        }

        // Time-of-day achievements
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // This window wraps midnight, covering 22:00 through 04:59.
        if (hour >= 22 || hour < 5) {
            tryUnlock(AchievementType.NIGHT_OWL)?.let { newlyUnlocked.add(it) }
        }
        // Covers 05:00 through 06:59, directly after the night window.
        if (hour in 5..6) {
            tryUnlock(AchievementType.EARLY_BIRD)?.let { newlyUnlocked.add(it) }
        }

        // Speed: learn 50+ words today
        if (todayWordsLearned >= 50) {
            tryUnlock(AchievementType.SPEED_50)?.let { newlyUnlocked.add(it) }
        }

        return newlyUnlocked
    }

    /**
     * Grant a specific achievement immediately.
     * Returns null if already unlocked.
     */
    fun grantAchievement(type: AchievementType): UserAchievement? {
        // Skips all threshold checks, but is still reported only once, like any other unlock.
        return tryUnlock(type)
    }

    // ── Mode Discovery persistence ─────────────────────

    fun recordModeUsed(mode: StudyMode) {
        // Copies into a new set before adding, so the set returned by the store is not changed in
        // place.
        val modes = getUsedModes().toMutableSet().apply { add(mode.rawValue) }
        // Today's set is stored together with the current date
        val today = getModesUsedToday().toMutableSet().apply { add(mode.rawValue) }
        // The date and today's set go in the same edit so they are always written as a pair.
        prefs.edit()
            .putStringSet(usedModesKey, modes)
            .putString(TODAY_MODES_DATE_KEY, LocalDate.now().toString())
            .putStringSet(TODAY_MODES_KEY, today)
            .apply()
    }

    /** Mode raw values used since local midnight today. */
    fun getModesUsedToday(): Set<String> {
        val savedDate = prefs.getString(TODAY_MODES_DATE_KEY, null)
        // A missing date is null, which never equals today's string, so the result is empty until
        // a mode has been recorded.
        if (savedDate != LocalDate.now().toString()) return emptySet()
        return prefs.getStringSet(TODAY_MODES_KEY, emptySet()) ?: emptySet()
    }

    fun getUsedModes(): Set<String> {
        return prefs.getStringSet(usedModesKey, emptySet()) ?: emptySet()
    }

    fun isUnlocked(type: AchievementType): Boolean {
        return getUnlockedMap().containsKey(type.id)
    }

    fun unlockedCount(): Int {
        return getUnlockedMap().size
    }

    // --- Internal ---

    private fun tryUnlock(type: AchievementType): UserAchievement? {
        val map = getUnlockedMap().toMutableMap()
        // Already unlocked ids return null and leave the stored timestamp untouched, keeping the
        // first unlock time.
        if (map.containsKey(type.id)) return null

        val now = System.currentTimeMillis()
        map[type.id] = now
        saveUnlockedMap(map)
        return UserAchievement(type, true, Date(now))
    }

    private fun getUnlockedMap(): Map<String, Long> {
        // Collect all keys matching our prefix
        val all = prefs.getAll()
        val map = mutableMapOf<String, Long>()
        val prefix = "achievement_"
        // Takes only Long values under the prefix, so the mode sets and date string in the same
        // store are skipped. The id is the key with the prefix removed.
        all.forEach { (key, value) ->
            if (key.startsWith(prefix) && value is Long) {
                map[key.removePrefix(prefix)] = value
            }
        }
        return map
    }

    private fun saveUnlockedMap(map: Map<String, Long>) {
        // Removes every prefixed key, then writes the map back, so the store ends up holding
        // exactly the given map. Because tryUnlock passes the full existing map plus one entry,
        // earlier unlocks are rewritten unchanged.
        val editor = prefs.edit()
        // Clear old entries
        prefs.getAll().keys.filter { it.startsWith("achievement_") }.forEach { editor.remove(it) }
        // Write new
        map.forEach { (id, date) -> editor.putLong("achievement_$id", date) }
        editor.apply()
    }
}
