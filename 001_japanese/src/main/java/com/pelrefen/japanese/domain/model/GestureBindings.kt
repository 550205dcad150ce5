/*
 * Holds one SwipeAction for each GestureTrigger as an immutable value. actionFor reads the slot
 * for a trigger, withAction returns a copy with one slot changed, and activeTriggers lists the
 * triggers whose action is not NONE.
 */
package com.pelrefen.japanese.domain.model

data class GestureBindings(
    val swipeUp: SwipeAction,
    val swipeDown: SwipeAction,
    val swipeLeft: SwipeAction,
    val swipeRight: SwipeAction,
    val doubleTap: SwipeAction,
    val longPress: SwipeAction,
    val twoFingerTap: SwipeAction,
    val shake: SwipeAction
) {
    /**
     * The when covers every GestureTrigger entry, so adding a trigger stops compilation until it
     * gets a slot here and in withAction.
     */
    fun actionFor(trigger: GestureTrigger): SwipeAction = when (trigger) {
        GestureTrigger.SWIPE_UP -> swipeUp
        GestureTrigger.SWIPE_DOWN -> swipeDown
        GestureTrigger.SWIPE_LEFT -> swipeLeft
        GestureTrigger.SWIPE_RIGHT -> swipeRight
        GestureTrigger.DOUBLE_TAP -> doubleTap
        GestureTrigger.LONG_PRESS -> longPress
        GestureTrigger.TWO_FINGER_TAP -> twoFingerTap
        GestureTrigger.SHAKE -> shake
    }

    fun withAction(trigger: GestureTrigger, action: SwipeAction): GestureBindings = when (trigger) {
        GestureTrigger.SWIPE_UP -> copy(swipeUp = action)
        GestureTrigger.SWIPE_DOWN -> copy(swipeDown = action)
        GestureTrigger.SWIPE_LEFT -> copy(swipeLeft = action)
        GestureTrigger.SWIPE_RIGHT -> copy(swipeRight = action)
        GestureTrigger.DOUBLE_TAP -> copy(doubleTap = action)
        GestureTrigger.LONG_PRESS -> copy(longPress = action)
        GestureTrigger.TWO_FINGER_TAP -> copy(twoFingerTap = action)
        GestureTrigger.SHAKE -> copy(shake = action)
    }

    /**
     * Recomputed on each read, in GestureTrigger declaration order; for factoryDefault it yields
     * every trigger except SWIPE_UP.
     */
    val activeTriggers: List<GestureTrigger>
        get() = GestureTrigger.entries.filter { actionFor(it) != SwipeAction.NONE }

    companion object {
        /**
         * Only swipe up is left unbound here, while swipe left and swipe right map to rating
         * actions.
         */
        val factoryDefault = GestureBindings(
            swipeUp = SwipeAction.NONE,
            swipeDown = SwipeAction.PREVIOUS_WORD,
            swipeLeft = SwipeAction.RATE_AGAIN,
            swipeRight = SwipeAction.RATE_FAMILIAR,
            doubleTap = SwipeAction.PLAY_AUDIO,
            longPress = SwipeAction.COPY_WORD,
            twoFingerTap = SwipeAction.TOGGLE_FAVORITE,
            shake = SwipeAction.SHOW_DETAIL
        )
    }
}
