/*
 * Fixed string values that an announcement's kind field may carry.
 */
package com.pelrefen.japanese.service.announcement

/** Announcement `kind` values. */
object AnnouncementKind {
    const val MAINTENANCE = "maintenance"
    const val EVENT = "event"
    const val COMMUNITY = "community"
    const val UPDATE = "update"
    const val NOTICE = "notice"
}
