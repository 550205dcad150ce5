/*
 * Decides checklist visibility. A dismissed or fully completed checklist is always hidden, and a
 * missing first-launch time keeps it visible. Otherwise it shows only while fewer than
 * VISIBLE_DAYS whole days have passed since install.
 */
package com.pelrefen.japanese.domain.model

import java.time.Duration
import java.time.Instant

/**
 * Decides whether the checklist should surface right now.
 */
object OnboardingChecklistPolicy {

    /** Visible window: 7 days after install. */
    const val VISIBLE_DAYS = 7L

    /** Settings keys for the checklist state. */
    const val FIRST_LAUNCH_KEY = "onboarding_first_launch_at"
    const val DISMISSED_KEY = "onboarding_checklist_dismissed"
    const val SHARED_CHECKIN_KEY = "onboarding_shared_checkin"

    /**
     * @param installedAt       the time recorded on first launch (null if there is no record)
     * @param now               evaluated time
     * @param isDismissed       whether the user dismissed the checklist
     * @param isAllDone         whether every task is completed (no reason to show)
     */
    fun shouldShow(
        installedAt: Instant?,
        now: Instant = Instant.now(),
        isDismissed: Boolean,
        isAllDone: Boolean,
    ): Boolean {
        if (isDismissed) return false
        if (isAllDone) return false
        // 没有首装记录时保持可见。
        if (installedAt == null) return true
        // toDays truncates, so 6 days 23 hours gives 6 and the checklist stays visible. A now
        // earlier than installedAt gives a negative count, which also stays visible.
        val days = Duration.between(installedAt, now).toDays()
        return days < VISIBLE_DAYS
    }
}
