/*
 * String values expected in the frequency mode field; INTERVAL is the default.
 */
package com.pelrefen.japanese.service.announcement

object AnnouncementFrequencyMode {
    const val INTERVAL = "interval"
    const val EVERY_LAUNCH = "every_launch"
    const val ONCE = "once"
}
