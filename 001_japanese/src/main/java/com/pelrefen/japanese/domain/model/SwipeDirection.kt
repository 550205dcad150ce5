/*
 * Names the four swipe directions with a raw storage string and a Chinese label, and maps each one
 * to its matching GestureTrigger.
 */
package com.pelrefen.japanese.domain.model

enum class SwipeDirection(val rawValue: String, val label: String) {
    UP("up", "向上滑"), DOWN("down", "向下滑"), LEFT("left", "向左滑"), RIGHT("right", "向右滑");

    val trigger: GestureTrigger
        get() = when (this) {
            UP -> GestureTrigger.SWIPE_UP
            DOWN -> GestureTrigger.SWIPE_DOWN
            LEFT -> GestureTrigger.SWIPE_LEFT
            RIGHT -> GestureTrigger.SWIPE_RIGHT
        }
}
