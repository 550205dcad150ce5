package com.pelrefen.japanese.service.announcement

/**
 * Per-item local show-state tracked by the client (see [AnnouncementStateCodec]).
 */
data class AnnouncementLocalState(
    val impressions: Int = 0,
    val lastShownAt: Long? = null,
    val neverRemind: Boolean = false,
    val clicked: Boolean = false,
    val bannerDismissedRevision: Int? = null,
    val read: Boolean = false,
)
