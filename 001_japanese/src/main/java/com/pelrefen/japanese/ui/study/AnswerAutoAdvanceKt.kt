/*
 * Connects the auto-advance rules to Compose. One function reads the preference from the platform
 * "settings" store. The other runs a timed effect that calls back after a revealed correct answer.
 */
@file:JvmName("AnswerAutoAdvanceKt")

package com.pelrefen.japanese.ui.study

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import com.pelrefen.japanese.platform.LocalPlatformContext
import kotlinx.coroutines.delay

/** The auto-advance preference as seen from composition. Read once per prefs instance,
 *  not observed as live-updating state. */
@Composable
fun rememberAutoAdvanceEnabled(): Boolean {
    val prefs = LocalPlatformContext.current.prefs("settings")
    // Keyed on prefs, so the store is read again only when a different prefs instance arrives.
    return remember(prefs) { AnswerAutoAdvance.isEnabled(prefs) }
}

/** When auto-advance applies, calls the latest [onAdvance] after [AnswerAutoAdvance.DELAY_MS];
 *  the effect restarts whenever the question or the advance decision changes. */
@Composable
fun AutoAdvanceOnCorrect(
    questionKey: Any?,
    enabled: Boolean,
    revealed: Boolean,
    isCorrect: Boolean,
    onAdvance: () -> Unit,
) {
    // Lets a new onAdvance lambda from recomposition be called without restarting the pending
    // timer.
    val latestOnAdvance by rememberUpdatedState(onAdvance)
    val shouldAdvance = AnswerAutoAdvance.shouldAutoAdvance(enabled, revealed, isCorrect)
    // Changing either key cancels a pending delay. For example, if the answer is hidden after 400
    // ms, shouldAdvance becomes false, the old coroutine is cancelled and no advance fires.
    LaunchedEffect(questionKey, shouldAdvance) {
        if (shouldAdvance) {
            // A cancellable suspension, so leaving composition before the delay ends also prevents
            // the call.
            delay(AnswerAutoAdvance.DELAY_MS)
            latestOnAdvance()
        }
    }
}
