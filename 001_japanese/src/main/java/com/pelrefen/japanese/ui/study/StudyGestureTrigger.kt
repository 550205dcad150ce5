/*
 * Runs the action bound to a gesture on the classic and simple study cards. The binding decides
 * the action; while the answer is withheld only the actions that act on the word itself pass.
 * A rating action rates the word and moves to the next one. The study screen's shortcut keys
 * (StudyKeyMap) go through the same functions.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.runtime.State
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.navigation.NavController
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.domain.model.GestureBindings
import com.pelrefen.japanese.domain.model.GestureTrigger
import com.pelrefen.japanese.domain.model.SwipeAction
import com.pelrefen.japanese.ui.navigation.Screen
import com.pelrefen.japanese.ui.util.HapticType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun classicPerformTrigger(
    gestureBindings: GestureBindings,
    haptic: (HapticType) -> Unit,
    viewModel: StudyViewModel,
    scope: CoroutineScope,
    clipboard: ClipboardManager,
    word: Word,
    navController: NavController,
    isAnswerHidden: State<Boolean>,
    app: AppContainer,
    trigger: GestureTrigger,
) = performStudyTrigger(gestureBindings, haptic, viewModel, scope, clipboard, word, navController, isAnswerHidden, app, trigger)

internal fun simplePerformTrigger(
    gestureBindings: GestureBindings,
    haptic: (HapticType) -> Unit,
    viewModel: StudyViewModel,
    scope: CoroutineScope,
    clipboard: ClipboardManager,
    word: Word,
    navController: NavController,
    isAnswerHidden: State<Boolean>,
    app: AppContainer,
    trigger: GestureTrigger,
) = performStudyTrigger(gestureBindings, haptic, viewModel, scope, clipboard, word, navController, isAnswerHidden, app, trigger)

private fun performStudyTrigger(
    gestureBindings: GestureBindings,
    haptic: (HapticType) -> Unit,
    viewModel: StudyViewModel,
    scope: CoroutineScope,
    clipboard: ClipboardManager,
    word: Word,
    navController: NavController,
    isAnswerHidden: State<Boolean>,
    app: AppContainer,
    trigger: GestureTrigger,
) {
    performStudyAction(gestureBindings.actionFor(trigger), haptic, viewModel, scope, clipboard, word, navController, isAnswerHidden, app)
}

/** Runs one study-card [action]: the one a gesture is bound to, or the one a shortcut key names. */
internal fun performStudyAction(
    action: SwipeAction,
    haptic: (HapticType) -> Unit,
    viewModel: StudyViewModel,
    scope: CoroutineScope,
    clipboard: ClipboardManager,
    word: Word,
    navController: NavController,
    isAnswerHidden: State<Boolean>,
    app: AppContainer,
) {
    if (action == SwipeAction.NONE) return
    if (isAnswerHidden.value && !RecallFirstGate.passesThroughWhileHidden(action)) return
    haptic(HapticType.LIGHT)
    val rating = action.rating
    if (rating != null) {
        viewModel.recordRating(rating)
        viewModel.nextWord()
        return
    }
    when (action) {
        SwipeAction.PREVIOUS_WORD -> viewModel.previousWord()
        SwipeAction.TOGGLE_FAVORITE -> viewModel.toggleFavorite()
        SwipeAction.PLAY_AUDIO -> scope.launch { playClassicWord(app, word) }
        SwipeAction.COPY_WORD -> clipboard.setText(AnnotatedString("${word.kanji ?: word.kana} ${word.primaryMeaning}"))
        SwipeAction.SHOW_DETAIL -> navController.navigate(Screen.WordDetail.createRoute(word.id))
        else -> Unit
    }
}
