/*
 * Reads stored experiment buckets and turns them into either UI flags or (experimentId, bucket)
 * pairs for telemetry. The Boolean readers compare against a single bucket, so a missing or
 * unknown value counts as the other bucket. The variant readers return null unless the stored
 * value is one of the two known buckets.
 */
package com.pelrefen.japanese.service

import com.pelrefen.japanese.platform.KeyValueStore

/**
 * Experiment reader — resolves a stored A/B variant into the concrete value
 * the app should render. Everything here is a read.
 */
object ExperimentPrefs {

    /**
     * These storage keys are the telemetry experiment ids below with an exp_ prefix added.
     */
    const val KEY_RATING_SCALE = "exp_rating_scale_2v4"
    const val KEY_FEEDBACK_LENGTH = "exp_feedback_short_vs_full"

    // Experiment ids reported alongside the chosen variant.
    const val EXPERIMENT_RATING_SCALE = "rating_scale_2v4"
    const val EXPERIMENT_FEEDBACK_LENGTH = "feedback_short_vs_full"

    /**
     * Whether this client is in the "two" bucket of the rating-scale experiment.
     */
    fun ratingScaleTwo(prefs: KeyValueStore): Boolean =
        prefs.getString(KEY_RATING_SCALE, null) == "two"

    /**
     * Returns `(experimentId, bucket)` for telemetry — "two" or "four".
     */
    fun ratingVariant(prefs: KeyValueStore): Pair<String, String>? =
        prefs.getString(KEY_RATING_SCALE, null)
            ?.takeIf { it == "two" || it == "four" }
            ?.let { EXPERIMENT_RATING_SCALE to it }

    /** Whether this client is in the "full" bucket of the feedback-length experiment. */
    fun feedbackExpanded(prefs: KeyValueStore): Boolean =
        prefs.getString(KEY_FEEDBACK_LENGTH, null) == "full"

    /** Returns `(experimentId, bucket)` for telemetry — "short" or "full". */
    fun feedbackVariant(prefs: KeyValueStore): Pair<String, String>? =
        prefs.getString(KEY_FEEDBACK_LENGTH, null)
            ?.takeIf { it == "short" || it == "full" }
            ?.let { EXPERIMENT_FEEDBACK_LENGTH to it }
}
