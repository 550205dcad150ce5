/*
 * Decides whether a feature highlight should show, keeping its state in Compose observable values,
 * so readers of isHighlighted recompose when it changes, and in the key-value store so it survives
 * restarts. recordLaunch is expected first on each launch; the other methods only move it toward
 * hidden, each ending with persist.
 */
package com.pelrefen.japanese.service

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.pelrefen.japanese.platform.KeyValueStore

class FeatureDiscovery(private val store: KeyValueStore) {

    /**
     * Not persisted and false until recordLaunch sets it, so nothing is highlighted before that
     * call.
     */
    private var supported by mutableStateOf(false)
    private var pending by mutableStateOf(store.getBoolean(KEY_PENDING, false))
    private var introduced by mutableStateOf(store.getBoolean(KEY_INTRODUCED, false))
    private var dismissed by mutableStateOf(store.getBoolean(KEY_DISMISSED, false))
    var hasCompleted by mutableStateOf(store.getBoolean(KEY_COMPLETED, false))
        private set
    private var impressions by mutableStateOf(store.getInt(KEY_IMPRESSIONS, 0))
    /**
     * Held only per instance, so it starts false again on each launch.
     */
    private var impressedThisLaunch = false

    /**
     * Limits the highlight to MAX_IMPRESSIONS launches: at 2 impressions, the next one makes 3 and
     * this flag keeps it visible for the rest of that launch, but a later launch finds 3 < 3 false
     * and hides it.
     */
    val isHighlighted: Boolean
        get() = supported && pending && !introduced && !dismissed && !hasCompleted &&
            (impressedThisLaunch || impressions < MAX_IMPRESSIONS)

    fun recordLaunch(onboardingComplete: Boolean, supported: Boolean, alreadyUsed: Boolean) {
        this.supported = supported
        // Eligibility is decided only on the first recorded launch, so completing onboarding later
        // never makes pending true.
        if (!store.getBoolean(KEY_REGISTERED, false)) {
            pending = onboardingComplete && !alreadyUsed
            store.edit().putBoolean(KEY_REGISTERED, true).apply()
        }
        if (alreadyUsed) {
            hasCompleted = true
            pending = false
        }
        persist()
    }

    fun recordImpression() {
        // Counts at most one impression per launch, and none while hidden.
        if (!isHighlighted || impressedThisLaunch) return
        impressedThisLaunch = true
        impressions += 1
        persist()
    }

    fun markIntroduced() {
        introduced = true
        persist()
    }

    fun dismiss() {
        dismissed = true
        persist()
    }

    fun markUsed() {
        hasCompleted = true
        pending = false
        persist()
    }

    private fun persist() {
        // KEY_REGISTERED is absent here because only recordLaunch writes it.
        store.edit()
            .putBoolean(KEY_PENDING, pending)
            .putBoolean(KEY_INTRODUCED, introduced)
            .putBoolean(KEY_DISMISSED, dismissed)
            .putBoolean(KEY_COMPLETED, hasCompleted)
            .putInt(KEY_IMPRESSIONS, impressions)
            .apply()
    }

    private companion object {
        const val KEY_REGISTERED = "audio_discovery_registered"
        const val KEY_PENDING = "audio_discovery_pending"
        const val KEY_INTRODUCED = "audio_discovery_introduced"
        const val KEY_DISMISSED = "audio_discovery_dismissed"
        const val KEY_COMPLETED = "audio_discovery_completed"
        const val KEY_IMPRESSIONS = "audio_discovery_impressions"
        const val MAX_IMPRESSIONS = 3
    }
}
