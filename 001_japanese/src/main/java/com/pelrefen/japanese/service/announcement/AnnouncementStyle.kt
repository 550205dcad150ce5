/*
 * Fixed string values an announcement's style field may carry.
 */
package com.pelrefen.japanese.service.announcement

/** Announcement `style` values. */
object AnnouncementStyle {
    const val POPUP = "popup"
    const val BANNER = "banner"
    const val INBOX = "inbox"
}
