package com.pelrefen.japanese.ui.platform

import com.pelrefen.japanese.domain.model.GestureTrigger
import com.pelrefen.japanese.domain.model.SwipeAction

/**
 * 热键提示映射：热键文案 → 卡片手势 / 动作 的静态映射表。
 *
 * 本对象只承载常量，不处理任何键盘事件。
 */
object StudyKeyMap {

    /** 7 个热键 → 卡片手势 映射。 */
    val triggers: List<Pair<String, GestureTrigger>> = listOf(
        "←" to GestureTrigger.SWIPE_LEFT,
        "→" to GestureTrigger.SWIPE_RIGHT,
        "↑" to GestureTrigger.SWIPE_UP,
        "↓" to GestureTrigger.SWIPE_DOWN,
        "空格 / 回车" to GestureTrigger.DOUBLE_TAP,
        "Shift + 空格" to GestureTrigger.LONG_PRESS,
        "Tab" to GestureTrigger.TWO_FINGER_TAP,
    )

    /** 8 个快捷键 → 动作 映射。 */
    val actions: List<Pair<String, SwipeAction>> = listOf(
        "1" to SwipeAction.RATE_AGAIN,
        "2" to SwipeAction.RATE_VAGUE,
        "3" to SwipeAction.RATE_FAMILIAR,
        "4" to SwipeAction.RATE_EASY,
        "P" to SwipeAction.PLAY_AUDIO,
        "F" to SwipeAction.TOGGLE_FAVORITE,
        "Backspace" to SwipeAction.PREVIOUS_WORD,
        "D" to SwipeAction.SHOW_DETAIL,
    )
}
