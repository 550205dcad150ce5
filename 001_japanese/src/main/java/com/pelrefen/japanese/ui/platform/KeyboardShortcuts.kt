/*
 * Adds keyboard control to the study screen. When enabled, the node asks for focus once. It then
 * turns each KeyDown into a gesture trigger, or failing that into a swipe action, and reports it
 * through the matching callback. Handled keys are consumed, and all others return false so parent
 * handlers still see them.
 */
package com.pelrefen.japanese.ui.platform

import androidx.compose.foundation.focusable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import com.pelrefen.japanese.domain.model.GestureTrigger
import com.pelrefen.japanese.domain.model.SwipeAction

/** Maps key presses to study gesture triggers and swipe actions. */
fun Modifier.studyKeyboardShortcuts(
    enabled: Boolean,
    onTrigger: (GestureTrigger) -> Unit,
    onAction: (SwipeAction) -> Unit,
): Modifier {
    // When disabled, the modifier is returned unchanged: no focus is taken and every key passes
    // through.
    if (!enabled) return this
    // composed is needed because remember and LaunchedEffect must run in composition, once for
    // each node that uses this modifier.
    return composed {
        val requester = remember { FocusRequester() }
        // Take focus once so key events reach this node; failures are ignored.
        LaunchedEffect(Unit) {
            runCatching { requester.requestFocus() }
        }
        // focusRequester comes before focusable so the requester targets this focusable node, and
        // onKeyEvent then receives its events.
        focusRequester(requester)
            .focusable()
            .onKeyEvent { ev ->
                if (ev.type != KeyEventType.KeyDown) return@onKeyEvent false
                val trigger = when (ev.key) {
                    Key.DirectionLeft -> GestureTrigger.SWIPE_LEFT
                    Key.DirectionRight -> GestureTrigger.SWIPE_RIGHT
                    Key.DirectionUp -> GestureTrigger.SWIPE_UP
                    Key.DirectionDown -> GestureTrigger.SWIPE_DOWN
                    // Shift with Space or Enter gives LONG_PRESS; without Shift it gives
                    // DOUBLE_TAP.
                    Key.Spacebar, Key.Enter ->
                        if (ev.isShiftPressed) GestureTrigger.LONG_PRESS else GestureTrigger.DOUBLE_TAP
                    Key.Tab -> GestureTrigger.TWO_FINGER_TAP
                    else -> null
                }
                // The trigger table is checked first, so any key mapped there never reaches the
                // action table.
                if (trigger != null) {
                    onTrigger(trigger)
                    return@onKeyEvent true
                }
                val action = when (ev.key) {
                    // The top-row digits and the numpad digits give the same four ratings.
                    Key.One, Key.NumPad1 -> SwipeAction.RATE_AGAIN
                    Key.Two, Key.NumPad2 -> SwipeAction.RATE_VAGUE
                    Key.Three, Key.NumPad3 -> SwipeAction.RATE_FAMILIAR
                    Key.Four, Key.NumPad4 -> SwipeAction.RATE_EASY
                    Key.P -> SwipeAction.PLAY_AUDIO
                    Key.F -> SwipeAction.TOGGLE_FAVORITE
                    Key.Backspace -> SwipeAction.PREVIOUS_WORD
                    Key.D -> SwipeAction.SHOW_DETAIL
                    else -> null
                }
                if (action != null) {
                    onAction(action)
                    true
                } else {
                    // Returning false leaves unhandled keys for parent handlers.
                    false
                }
            }
    }
}
