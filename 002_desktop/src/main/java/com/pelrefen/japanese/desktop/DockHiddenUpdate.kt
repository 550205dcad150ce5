/*
 * Hides the Dock icon exactly when the mini window is visible and the main window is not.
 */
package com.pelrefen.japanese.desktop

import androidx.compose.runtime.MutableState

import com.pelrefen.japanese.desktop.mini.StealthWindow

/** 仅「只剩摸鱼小窗」时隐藏 Dock 图标。 */
fun dockHiddenUpdate(miniVisible: MutableState<Boolean>, windowVisible: MutableState<Boolean>) {
    StealthWindow.setDockHidden(miniVisible.value && !windowVisible.value)
}
