/*
 * Reads pointer events until one event shows at least two pressed fingers (true) or every finger
 * has lifted (false), with no time limit of its own.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.isClassicTwoFingerPress(): Boolean {
    var event = awaitPointerEvent()
    while (true) {
        if (event.changes.count { it.pressed } >= 2) return true
        if (event.changes.none { it.pressed }) return false
        event = awaitPointerEvent()
    }
}
