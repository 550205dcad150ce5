/*
 * Shows a one-time delayed toast about the mini study mode, gated by a seen flag in the prefs.
 */
package com.pelrefen.japanese.desktop

import com.pelrefen.japanese.desktop.mini.MiniStudyPrefs
import com.pelrefen.japanese.platform.AppToast

import kotlinx.coroutines.delay

/** 尚未看过介绍时，4 秒后提示上班摸鱼背词入口，并记为已看过。 */
suspend fun miniIntroTip(miniPrefs: MiniStudyPrefs) {
    if (miniPrefs.hasSeenIntro) return
    // If the coroutine is cancelled during this delay, the intro is never marked seen.
    delay(4_000)
    AppToast.show(
        "上班摸鱼背词：菜单「学习 → 摸鱼模式」或按 ${miniPrefs.hotkey.label}，小窗置顶、共享屏幕时看不见",
    )
    miniPrefs.markIntroSeen()
}
