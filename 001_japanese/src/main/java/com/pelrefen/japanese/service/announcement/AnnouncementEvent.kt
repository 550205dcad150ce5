/*
 * Fixed action strings used when reporting announcement events, from opening and display through
 * button taps, dismissal and opting out.
 */
package com.pelrefen.japanese.service.announcement

/** 上报的 action 约定。 */
object AnnouncementEvent {
    const val OPEN = "open"
    const val IMPRESSION = "impression"
    const val PRIMARY = "primary"
    const val SECONDARY = "secondary"
    const val DISMISS = "dismiss"
    const val NEVER_REMIND = "never_remind"
}
