/*
 * Immutable profile state; every field has a default, so a no-argument instance is blank, not
 * loading and error-free.
 */
package com.pelrefen.japanese.ui.social

/**
 * Achievements default to null while recentCheckins defaults to an empty list, so null and empty
 * achievements stay distinct.
 */
data class PublicProfileUiState(
    val userId: String = "",
    val displayName: String = "",
    val avatarUrl: String? = null,
    val localAvatarPath: String? = null,
    val localAvatarVersion: Long = 0L,
    val jlptTarget: String? = null,
    val totalMastered: Int = 0,
    val studyStreak: Int = 0,
    val totalStudyMinutes: Int = 0,
    val achievements: List<PublicAchievementUiItem>? = null,
    val recentCheckins: List<PublicCheckinUiItem> = emptyList(),
    val isOwnProfile: Boolean = false,
    val isLoading: Boolean = false,
    val isSavingName: Boolean = false,
    val errorMessage: String? = null,
)
