/*
 * Recognises a two-finger tap on the simple study card and runs its bound action. After a first
 * press, isSimpleTwoFingerPress gets 250 ms to see a second finger down at once. The code then
 * waits for all fingers to lift before passing GestureTrigger.TWO_FINGER_TAP and its context to
 * simplePerformTrigger.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.platform.ClipboardManager
import androidx.navigation.NavController
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.domain.model.GestureBindings
import com.pelrefen.japanese.domain.model.GestureTrigger
import com.pelrefen.japanese.ui.util.HapticType
import kotlinx.coroutines.CoroutineScope

internal suspend fun AwaitPointerEventScope.awaitSimpleGesture(
    gestureBindings: GestureBindings,
    haptic: (HapticType) -> Unit,
    viewModel: StudyViewModel,
    scope: CoroutineScope,
    clipboard: ClipboardManager,
    word: Word,
    navController: NavController,
    isAnswerHidden: State<Boolean>,
    app: AppContainer,
) {
    // An event with nothing pressed means no gesture started, so it returns without a trigger.
    if (awaitPointerEvent().changes.none { it.pressed }) return
    // This is the scope's own timeout, so it returns null after 250 ms; a second finger landing at
    // 300 ms gives no tap.
    val twoFinger = withTimeoutOrNull(250) {
        isSimpleTwoFingerPress()
    }
    // This catches both null from the timeout and false when every finger lifted before a second
    // one landed.
    if (twoFinger != true) return
    // Wait until every finger is lifted before firing the trigger
    while (true) {
        val ev = awaitPointerEvent()
        if (ev.changes.none { it.pressed }) break
    }
    simplePerformTrigger(
        gestureBindings,
        haptic,
        viewModel,
        scope,
        clipboard,
        word,
        navController,
        isAnswerHidden,
        app,
        GestureTrigger.TWO_FINGER_TAP,
    )
}
