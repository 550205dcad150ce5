/*
 * Holds one user's public profile as decoded from the API, with snake_case constructor fields and
 * read-only aliases computed from them on each read.
 */
package com.pelrefen.japanese.data.api

data class PublicProfileResponse(
    val id: String,
    val display_name: String,
    val avatar_url: String?,
    val jlpt_target: String?,
    val total_mastered: Int,
    val study_streak: Int,
    val total_study_minutes: Int,
    val achievements: List<PublicAchievementResponse>?,
    val recent_checkins: List<PublicCheckinResponse>
) {
    // camelCase aliases for the snake_case API fields
    val displayName: String
        get() = display_name

    /**
     * Nullable fields pass null through unchanged; achievements has no alias and may itself be
     * null, unlike recent_checkins.
     */
    val avatarUrl: String?
        get() = avatar_url

    val jlptTarget: String?
        get() = jlpt_target

    val totalMastered: Int
        get() = total_mastered

    val studyStreak: Int
        get() = study_streak

    val totalStudyMinutes: Int
        get() = total_study_minutes

    val recentCheckins: List<PublicCheckinResponse>
        get() = recent_checkins
}
