/*
 * Lists each supported gesture with its stored key, display label, icon name and category. grouped
 * collects the triggers under each category for display.
 */
package com.pelrefen.japanese.domain.model

enum class GestureTrigger(
    val rawValue: String,
    val label: String,
    val iconName: String,
    val category: GestureCategory
) {
    SWIPE_UP("swipeUp", "向上滑", "arrow.up", GestureCategory.SWIPE),
    SWIPE_DOWN("swipeDown", "向下滑", "arrow.down", GestureCategory.SWIPE),
    SWIPE_LEFT("swipeLeft", "向左滑", "arrow.left", GestureCategory.SWIPE),
    SWIPE_RIGHT("swipeRight", "向右滑", "arrow.right", GestureCategory.SWIPE),
    DOUBLE_TAP("doubleTap", "双击卡片", "hand.tap.fill", GestureCategory.TAP),
    LONG_PRESS("longPress", "长按卡片", "hand.point.up.left.and.text", GestureCategory.TAP),
    TWO_FINGER_TAP("twoFingerTap", "双指点击", "hand.raised.fingers.spread.fill", GestureCategory.TAP),
    SHAKE("shake", "摇一摇", "iphone.gen3.radiowaves.left.and.right", GestureCategory.OTHER);

    companion object {
        /**
         * Built once, in GestureCategory order, with triggers in declaration order: SWIPE gets the
         * four swipes, TAP gets three taps, and OTHER gets only SHAKE.
         */
        val grouped: List<Pair<GestureCategory, List<GestureTrigger>>> =
            GestureCategory.entries.map { cat -> cat to GestureTrigger.entries.filter { it.category == cat } }
    }
}
