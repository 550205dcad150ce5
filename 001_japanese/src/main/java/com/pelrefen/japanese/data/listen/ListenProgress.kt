/*
 * Holds one saved playback position with its duration and save time, and derives whether to offer
 * resume and a clamped completion fraction.
 */
package com.pelrefen.japanese.data.listen

import kotlin.ranges.coerceIn

data class ListenProgress(
    val position: Double,
    val duration: Double,
    val updatedAt: Long
) {
    /** Offer resume only past a small opening and before any near-completion. */
    val isResumable: Boolean
        get() {
            if (position < ListenProgressStore.MIN_RESUME_POSITION) return false
            // A zero or negative duration counts as unknown, so near-completion cannot be judged
            // and resume is offered.
            if (duration <= 0) return true
            return position / duration < ListenProgressStore.NEAR_END_RATIO
        }

    val percent: Double
        get() = if (duration <= 0) 0.0 else (position / duration).coerceIn(0.0, 1.0)
}
