/*
 * Per-announcement display frequency parsed from JSON; absent fields fall back to the defaults
 * here: interval mode, every 3 days, stop after click.
 */
package com.pelrefen.japanese.service.announcement

import com.google.gson.annotations.SerializedName

data class AnnouncementFrequency(
    val mode: String = AnnouncementFrequencyMode.INTERVAL,
    @SerializedName("interval_days") val intervalDays: Int? = 3,
    @SerializedName("max_impressions") val maxImpressions: Int? = 0,
    @SerializedName("stop_after_click") val stopAfterClick: Boolean = true,
) {
    companion object {
        /**
         * Equals the intervalDays default of 3.
         */
        const val DEFAULT_INTERVAL_DAYS = 3
    }
}
