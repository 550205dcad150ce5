/*
 * Watches the window position and saves it once moves pause for 400 ms, so a drag stores only
 * where it ends.
 */
package com.pelrefen.japanese.desktop.mini

import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.window.WindowState

import kotlinx.coroutines.flow.debounce

internal suspend fun persistPosition(windowState: WindowState, prefs: MiniStudyPrefs) {
    // snapshotFlow never completes, so this suspends until its coroutine is cancelled.
    snapshotFlow { windowState.position }.debounce(400L).collect(positionSaver(prefs))
}
