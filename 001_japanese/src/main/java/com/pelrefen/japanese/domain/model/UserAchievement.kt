/*
 * Holds one achievement type's unlock flag and optional unlock time, defaulting to locked.
 */
package com.pelrefen.japanese.domain.model

import java.util.Date

data class UserAchievement(
    val type: AchievementType,
    val isUnlocked: Boolean = false,
    val unlockedAt: Date? = null,
)
