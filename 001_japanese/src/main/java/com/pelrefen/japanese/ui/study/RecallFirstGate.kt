/*
 * Decides whether a review word's meaning is withheld until the learner reveals it, reading the
 * setting from a key-value store. shouldHideAnswer combines that setting with the current display
 * state. hintUsed marks a review that was shown without the gate, and passesThroughWhileHidden
 * lists the swipe actions still allowed meanwhile.
 */
package com.pelrefen.japanese.ui.study

import com.pelrefen.japanese.data.db.entity.GuestWordProgress
import com.pelrefen.japanese.domain.model.SwipeAction
import com.pelrefen.japanese.platform.KeyValueStore
import com.pelrefen.japanese.service.SessionRecorder

// Recall-first merged study: pure rules with no Compose/android imports.
//
// The gate hides the meaning when a review word is displayed in flashcard mode,
// has no routed question, is not an intervention and has not been answered yet.
object RecallFirstGate {
    /**
     * The setting is stored under this key, so changing the string makes every saved choice fall
     * back to DEFAULT_ENABLED.
     */
    const val KEY = "recall_first_review"
    const val DEFAULT_ENABLED = true

    // Default ON.
    fun isEnabled(prefs: KeyValueStore): Boolean = prefs.getBoolean(KEY, DEFAULT_ENABLED)

    // A word that is not a first encounter counts as a review.
    fun isReview(prior: GuestWordProgress?): Boolean =
        !SessionRecorder.DailyCountKind.isFirstEncounter(prior)

    /**
     * Every condition must hold, so any single one turns the result false. For example, a review
     * in flashcard mode with the setting on is shown openly once alreadyAnswered is true.
     */
    fun shouldHideAnswer(
        enabled: Boolean,
        isFlashcardMode: Boolean,
        hasRoutedQuestion: Boolean,
        isIntervention: Boolean,
        alreadyAnswered: Boolean,
        prior: GuestWordProgress?,
    ): Boolean =
        enabled &&
            isFlashcardMode &&
            !hasRoutedQuestion &&
            !isIntervention &&
            !alreadyAnswered &&
            isReview(prior)

    // A review whose answer was not hidden at display time counts as hint-used.
    fun hintUsed(isReview: Boolean, hiddenAtDisplay: Boolean): Boolean =
        isReview && !hiddenAtDisplay

    // Pass-through whitelist: swipe/mark actions that act on the WORD rather
    // than reveal its answer may fire while the meaning is withheld.
    fun passesThroughWhileHidden(action: SwipeAction): Boolean =
        action == SwipeAction.NONE ||
            action == SwipeAction.PREVIOUS_WORD ||
            action == SwipeAction.TOGGLE_FAVORITE
}
