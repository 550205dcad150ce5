/*
 * Describes one mission: its display fields, an XP reward, and a checker that decides completion
 * from a MissionContext.
 */
package com.pelrefen.japanese.domain.model

import androidx.compose.ui.graphics.Color

data class MissionTemplate(
    val id: String,
    val title: String,
    val description: String,
    val icon: String,
    val color: Color,
    val xpReward: Int,
    /** Returns true if the mission is completed for the given context. */
    val checker: (MissionContext) -> Boolean,
)
