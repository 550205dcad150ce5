/*
 * Turns the modifier into a card that scrolls vertically and can be swiped off in four directions.
 * A pointerInput drag detector moves the caller's offsetX directly. Vertical movement goes through
 * verticalScroll, and the nested scroll connection asks the VerticalSwipeGate how much of each
 * scroll delta, before or after the content scrolls, should move offsetY instead. When a
 * horizontal drag ends or a vertical fling begins, the offset is compared with swipeThresholdPx,
 * and settle either flies the card out and reports the action or animates it back. Both
 * Animatables belong to the caller and are changed only from coroutines launched on scope.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Velocity
import com.pelrefen.japanese.domain.model.SwipeAction
import com.pelrefen.japanese.domain.model.SwipeDirection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Drive the card from the user's finger like a native Android swipe: horizontal drag
 * fires an action on LEFT / RIGHT, vertical drag fires an action on UP / DOWN.
 *
 * Offsets are reported to the caller's [offsetX] / [offsetY] so the card content
 * can render a directional cue layer that fades in as the drag progresses.
 * `offsetY` is signed: negative = UP (fly up off-screen), positive = DOWN.
 *
 * Resolution happens at gesture end against the user's mapped actions, so a
 * "swipe right" fires the action that [resolveAction] returns for the RIGHT direction.
 * If no action is bound to a particular direction the card just snaps back to centre.
 */
@Composable
fun Modifier.studyCardSwipe(
    key: Any?,
    offsetX: Animatable<Float, AnimationVector1D>,
    offsetY: Animatable<Float, AnimationVector1D>,
    swipeThresholdPx: Float,
    scope: CoroutineScope,
    resolveAction: (SwipeDirection) -> SwipeAction?,
    onSwipeStarted: () -> Unit,
    onSwipe: (SwipeAction) -> Unit,
): Modifier {
    // This state is not keyed, so the content scroll position survives a change of key.
    val scrollState = rememberScrollState()
    // Always read the *latest* callbacks from the long-lived pointerInput and
    // nested-scroll blocks, which are not recreated when these change.
    val currentResolve = rememberUpdatedState(resolveAction)
    val currentStarted = rememberUpdatedState(onSwipeStarted)
    val currentSwipe = rememberUpdatedState(onSwipe)
    // A fresh gate is created whenever key changes, so gate state from one card never carries over
    // to the next.
    val gate = remember(key) { VerticalSwipeGate() }
    // The connection captures scope, offsetX and offsetY directly, so it is rebuilt only when key
    // or the threshold changes.
    val nestedScrollConnection = remember(key, swipeThresholdPx) {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // Only finger-driven deltas can move the card; fling-driven scrolling of the
                // content is left alone.
                if (source != NestedScrollSource.UserInput) return Offset.Zero
                // The gate receives the current card offset and the offered delta, and returns the
                // part the card takes before the content scrolls; zero leaves it all to the
                // content.
                val consumedY = gate.pullBack(offsetY.value, available.y)
                if (consumedY == 0f) return Offset.Zero
                // snapTo suspends, so it runs in a launched coroutine, while the consumed amount
                // is reported at once.
                scope.launch {
                    offsetY.snapTo(offsetY.value + consumedY)
                }
                return Offset(0f, consumedY)
            }

            override fun onPostScroll(
                consumed: Offset,
                available: Offset,
                source: NestedScrollSource,
            ): Offset {
                if (source != NestedScrollSource.UserInput) return Offset.Zero
                // Once the content has scrolled, the gate sees what it consumed and what is left
                // over, such as the remainder when the content is already at an edge.
                val consumedY = gate.acceptOverflow(consumed.y, available.y)
                if (consumedY == 0f) return Offset.Zero
                scope.launch {
                    offsetY.snapTo(offsetY.value + consumedY)
                }
                return Offset(0f, consumedY)
            }

            /**
             * This runs when the finger lifts with velocity, and it acts only if the card has
             * moved vertically.
             */
            override suspend fun onPreFling(available: Velocity): Velocity {
                val y = offsetY.value
                if (y == 0f) return Velocity.Zero
                // For example, with a threshold of 120, a y of -150 gives UP, while -80 gives null
                // and the card returns to centre.
                val dir = when {
                    y < -swipeThresholdPx -> SwipeDirection.UP
                    y > swipeThresholdPx -> SwipeDirection.DOWN
                    else -> null
                }
                settle(
                    scope = scope,
                    offsetX = offsetX,
                    offsetY = offsetY,
                    currentResolve = currentResolve,
                    currentStarted = currentStarted,
                    currentSwipe = currentSwipe,
                    direction = dir,
                )
                // A committed swipe claims all the velocity so the content does not also fling;
                // otherwise the content keeps it.
                return if (dir != null) available else Velocity.Zero
            }

            override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity = super.onPostFling(consumed, available)
        }
    }
    return this
        .pointerInput(key) {
            awaitEachGesture {
                // The Initial pass with requireUnconsumed false sees every new touch before the
                // drag detector and the content, even if another handler consumed it.
                awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                gate.onGestureStart()
            }
        }
        .pointerInput(key) {
            // Each horizontal delta is consumed and added to offsetX, which keeps the same
            // movement from reaching the vertical scroll.
            detectHorizontalDragGestures(
                onDragEnd = {
                    val x = offsetX.value
                    val dir = when {
                        // Only the final offset counts, not the release velocity, so a fast short
                        // flick under the threshold returns to centre.
                        x < -swipeThresholdPx -> SwipeDirection.LEFT
                        x > swipeThresholdPx -> SwipeDirection.RIGHT
                        else -> null
                    }
                    settle(
                        scope = scope,
                        offsetX = offsetX,
                        offsetY = offsetY,
                        currentResolve = currentResolve,
                        currentStarted = currentStarted,
                        currentSwipe = currentSwipe,
                        direction = dir,
                    )
                },
                onDragCancel = {
                    settle(
                        scope = scope,
                        offsetX = offsetX,
                        offsetY = offsetY,
                        currentResolve = currentResolve,
                        currentStarted = currentStarted,
                        currentSwipe = currentSwipe,
                        direction = null,
                    )
                },
                onHorizontalDrag = { change, dragAmount ->
                    change.consume()
                    scope.launch { offsetX.snapTo(offsetX.value + dragAmount) }
                },
            )
        }
        .nestedScroll(nestedScrollConnection)
        .verticalScroll(scrollState)
}

/**
 * If [direction] resolves to an action, fly the card off-screen in that direction and
 * report the action; otherwise animate both axes back to centre.
 */
private fun settle(
    scope: CoroutineScope,
    offsetX: Animatable<Float, AnimationVector1D>,
    offsetY: Animatable<Float, AnimationVector1D>,
    currentResolve: State<(SwipeDirection) -> SwipeAction?>,
    currentStarted: State<() -> Unit>,
    currentSwipe: State<(SwipeAction) -> Unit>,
    direction: SwipeDirection?,
) {
    // The work is launched so the gesture callbacks never suspend.
    scope.launch {
        // The latest resolver is read here, and a null direction yields a null action.
        val action = direction?.let(currentResolve.value)
        // SwipeAction.NONE is treated the same as an unbound direction.
        if (direction != null && action != null && action != SwipeAction.NONE) {
            currentStarted.value()
            // The card exits 1000 px along the swipe axis, and the other axis is animated back to
            // 0.
            val (tx, ty) = when (direction) {
                SwipeDirection.LEFT -> -1000f to 0f
                SwipeDirection.RIGHT -> 1000f to 0f
                SwipeDirection.UP -> 0f to -1000f
                SwipeDirection.DOWN -> 0f to 1000f
            }
            // The two animations run one after the other, so an exit takes about 400 ms in total.
            offsetX.animateTo(tx, tween(200))
            offsetY.animateTo(ty, tween(200))
            // onSwipe fires only after both exit animations have finished.
            currentSwipe.value(action)
            if (action.rating == null) {
                // Actions without a rating return the card to its resting position;
                // rating actions leave it at the exited offset.
                offsetX.animateTo(0f, tween(160))
                offsetY.animateTo(0f, tween(160))
            }
        } else {
            // The return to centre is also sequential: x first, then y.
            offsetX.animateTo(0f, tween(200))
            offsetY.animateTo(0f, tween(200))
        }
    }
}
