/*
 * Sorts gesture triggers into swipe, tap and other kinds, each with a display name.
 */
package com.pelrefen.japanese.domain.model

enum class GestureCategory(val displayName: String) {
    SWIPE("滑动手势"),
    TAP("点按手势"),
    OTHER("其他手势")
}
