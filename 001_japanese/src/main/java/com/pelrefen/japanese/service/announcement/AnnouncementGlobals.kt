package com.pelrefen.japanese.service.announcement

/**
 * Announcement display globals: the day of the last popup, plus what was already shown
 * during the current launch.
 */
data class AnnouncementGlobals(
    val lastPopupDay: String? = null,
    val popupShownThisLaunch: Boolean = false,
    val shownThisLaunch: Set<String> = emptySet(),
)
