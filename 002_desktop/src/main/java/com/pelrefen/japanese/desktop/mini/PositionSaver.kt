/*
 * Saves absolute window positions to the preferences and ignores every other position kind.
 */
package com.pelrefen.japanese.desktop.mini

import androidx.compose.ui.window.WindowPosition

import kotlinx.coroutines.flow.FlowCollector

internal fun positionSaver(prefs: MiniStudyPrefs): FlowCollector<WindowPosition> = FlowCollector { p ->
    if (p is WindowPosition.Absolute) {
        // toInt truncates, e.g. 120.7 dp is saved as 120.
        prefs.savePosition(p.x.value.toInt(), p.y.value.toInt())
    }
}
