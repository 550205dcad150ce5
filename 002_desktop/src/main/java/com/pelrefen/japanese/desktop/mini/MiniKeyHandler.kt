/*
 * Builds a key-event callback that passes each event, the controller and both callbacks to
 * handleMiniKey.
 */
package com.pelrefen.japanese.desktop.mini

import androidx.compose.ui.input.key.KeyEvent

internal fun miniKeyHandler(
    controller: MiniStudyController,
    onHide: () -> Unit,
    onOpenMain: () -> Unit,
): (KeyEvent) -> Boolean = { ev -> handleMiniKey(ev, controller, onHide, onOpenMain) }
