/*
 * Holds everything the profile screen shows: account and avatar status, achievement and streak
 * statistics, study targets, reminder and word-push schedules, display toggles and loading or
 * error flags. Being a data class with a default for every field, it starts as a complete
 * placeholder state, and each change replaces the whole value through copy.
 */
package com.pelrefen.japanese.ui.profile

import com.pelrefen.japanese.domain.model.AchievementType
import com.pelrefen.japanese.domain.model.LearningMode
import com.pelrefen.japanese.domain.model.ProFeature
import com.pelrefen.japanese.domain.model.UserAchievement
import com.pelrefen.japanese.service.AppUser

/**
 * The defaults describe the screen before data arrives: isLoading starts true, and
 * totalAchievements already counts every AchievementType entry. The reminder is stored both as the
 * "08:00" text and as separate hour and minute fields, and nothing here keeps them in step.
 */
data class ProfileUiState(
    val user: AppUser? = null,
    val displayName: String = "学习者",
    val isLoggedIn: Boolean = false,
    val isPro: Boolean = false,
    val hasPurchasedPro: Boolean = false,
    val avatarUrl: String? = null,
    val localAvatarPath: String? = null,
    val localAvatarVersion: Long = 0L,
    val isUploadingAvatar: Boolean = false,
    val avatarError: String? = null,
    val achievements: List<UserAchievement> = emptyList(),
    val unlockedCount: Int = 0,
    val totalAchievements: Int = AchievementType.entries.size,
    val totalMastered: Int = 0,
    val solidIds: List<Long> = emptyList(),
    val currentStreak: Int = 0,
    val maxStreak: Int = 0,
    val totalStudyMinutes: Int = 0,
    val dailyTarget: Int = 20,
    val reviewTarget: Int = 0,
    val reviewBatchSize: Int = 30,
    val studyMinutesTarget: Int = 5,
    val reminderTime: String = "08:00",
    val reminderHour: Int = 8,
    val reminderMinute: Int = 0,
    val showTimePicker: Boolean = false,
    val showRomaji: Boolean = true,
    val autoPlay: Boolean = true,
    val showStroke: Boolean = true,
    val learningMode: LearningMode = LearningMode.BRAIN,
    val notificationEnabled: Boolean = false,
    val wordPushEnabled: Boolean = false,
    val wordPushIntervalMinutes: Int = 120,
    val wordPushStartHour: Int = 8,
    val wordPushStartMinute: Int = 0,
    val wordPushEndHour: Int = 22,
    val wordPushEndMinute: Int = 0,
    val wordPushCount: Int = 1,
    val wordPushMode: String = "mixed",
    val isLoading: Boolean = true,
    val isAuthLoading: Boolean = false,
    val authError: String? = null,
    val isDeletingAccount: Boolean = false,
    val jlptTarget: String = "N5",
    val learnedCountForLevel: Int = 0,
    val appVersion: String = "1.0.0"
) {
    // The answer comes only from the isPro flag passed to ProFeature.isAvailable, so
    // hasPurchasedPro plays no part here.
    fun canUse(feature: ProFeature): Boolean = feature.isAvailable(isPro)
}
