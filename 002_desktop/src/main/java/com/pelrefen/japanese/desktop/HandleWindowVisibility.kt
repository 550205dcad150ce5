/*
 * Reads the visibility flag once per call and notifies the container only when it is true; a
 * hidden window triggers nothing.
 */
package com.pelrefen.japanese.desktop

import androidx.compose.runtime.MutableState
import com.pelrefen.japanese.AppContainer

/** Calls `onForeground` on the container while the window is visible. */
internal fun handleWindowVisibility(container: AppContainer, windowVisible: MutableState<Boolean>) {
    if (windowVisible.value) container.onForeground()
}
