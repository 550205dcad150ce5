/*
 * Holds the pure rules behind auto-advance: isEnabled reads the stored flag, and shouldAutoAdvance
 * and showsNextButton turn that flag and the answer state into decisions. The two decisions agree,
 * so a hidden Next button always comes with an automatic advance once the answer is revealed. For
 * example, enabled with a wrong answer shows the button and never advances.
 */
package com.pelrefen.japanese.ui.study

import com.pelrefen.japanese.platform.KeyValueStore

/**
 * The question-loop preference: advance automatically to the next question after a correct
 * answer, instead of waiting for the user to tap "Next". A wrong answer always waits.
 */
object AnswerAutoAdvance {

    /**
     * Store key that isEnabled reads as a boolean, with DEFAULT_ENABLED as the fallback.
     */
    internal const val KEY = "auto_advance_on_correct"

    /** Auto-advance is on unless the user turns it off. */
    internal const val DEFAULT_ENABLED = true

    /** Reads the stored preference, falling back to [DEFAULT_ENABLED]. */
    fun isEnabled(prefs: KeyValueStore): Boolean = prefs.getBoolean(KEY, DEFAULT_ENABLED)

    /** The delay before a correct answer advances on its own. */
    internal const val DELAY_MS = 1000L

    /** Only a revealed correct answer advances on its own, and only while the preference is on. */
    fun shouldAutoAdvance(enabled: Boolean, revealed: Boolean, isCorrect: Boolean): Boolean =
        enabled && revealed && isCorrect

    /** The Next button is hidden only when a correct answer will advance on its own. */
    fun showsNextButton(enabled: Boolean, isCorrect: Boolean): Boolean =
        !enabled || !isCorrect
}
