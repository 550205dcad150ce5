/*
 * Holds the dictation screen's state through paired read and write helpers. Each helper only gets
 * or sets the value of the MutableState or MutableIntState it is given, so none of that state
 * lives in this file. dictationScreenRestart calls DictationScreen again with the same
 * NavController and composer. dictationScreenAppBar builds a TopAppBar with an empty title. It
 * hands the navigation icon to dictationScreenAppBarNavigation and the actions row to
 * dictationScreenAppBarActions, which receives the word list and index state.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.updateChangedFlags
import androidx.navigation.NavController
import com.pelrefen.japanese.domain.model.WordDetail
import com.pelrefen.japanese.service.GraderPipeline

// State accessors for the dictation screen and the content of its top app bar.

private fun readWordDetails(wordDetails: MutableState<List<WordDetail>>) = wordDetails.value

private fun writeWordDetails(wordDetails: MutableState<List<WordDetail>>, value: List<WordDetail>) {
    wordDetails.value = value
}

/**
 * intValue is read rather than value, so the Int is not boxed.
 */
private fun readCurrentIndex(currentIndex: MutableIntState) = currentIndex.intValue

private fun writeCurrentIndex(currentIndex: MutableIntState, value: Int) {
    currentIndex.intValue = value
}

internal fun readUserInput(userInput: MutableState<String>) = userInput.value

private fun writeUserInput(userInput: MutableState<String>, value: String) {
    userInput.value = value
}

private fun readIsRevealed(isRevealed: MutableState<Boolean>) = isRevealed.value

internal fun writeIsRevealed(isRevealed: MutableState<Boolean>, value: Boolean) {
    isRevealed.value = value
}

private fun readIsLoading(isLoading: MutableState<Boolean>) = isLoading.value

private fun writeIsLoading(isLoading: MutableState<Boolean>, value: Boolean) {
    isLoading.value = value
}

internal fun readCorrectCount(correctCount: MutableIntState) = correctCount.intValue

/**
 * The count is stored exactly as given, so counting up is left to the caller: it reads 3 and
 * writes 4.
 */
internal fun writeCorrectCount(correctCount: MutableIntState, value: Int) {
    correctCount.intValue = value
}

internal fun readIncorrectCount(incorrectCount: MutableIntState) = incorrectCount.intValue

internal fun writeIncorrectCount(incorrectCount: MutableIntState, value: Int) {
    incorrectCount.intValue = value
}

private fun readIsSessionComplete(isSessionComplete: MutableState<Boolean>) = isSessionComplete.value

private fun writeIsSessionComplete(isSessionComplete: MutableState<Boolean>, value: Boolean) {
    isSessionComplete.value = value
}

private fun readOutcome(outcome: MutableState<GraderPipeline.Outcome?>) = outcome.value

/**
 * The outcome is nullable, so writing null clears it.
 */
internal fun writeOutcome(
    outcome: MutableState<GraderPipeline.Outcome?>,
    value: GraderPipeline.Outcome?,
) {
    outcome.value = value
}

internal fun readQuestionStartAt(questionStartAt: MutableState<Long>) = questionStartAt.value

private fun writeQuestionStartAt(questionStartAt: MutableState<Long>, value: Long) {
    questionStartAt.value = value
}

// Re-runs DictationScreen when its recompose scope is restarted.
private fun dictationScreenRestart(
    navController: NavController,
    `$$changed`: Int,
    `$composer`: Composer,
    `$force`: Int,
) {
    // The caller's changed mask has its lowest bit set and then passes through updateChangedFlags
    // before DictationScreen is called again.
    DictationScreen(navController, `$composer`, updateChangedFlags(`$$changed` or 0b0001))
}

// Top app bar of the dictation screen: navigation icon and the actions row.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun dictationScreenAppBar(
    navController: NavController,
    wordDetails: MutableState<List<WordDetail>>,
    currentIndex: MutableIntState,
    `$composer`: Composer,
    `$changed`: Int,
) {
    // shouldExecute receives two values: whether the two low bits of the mask differ from 0b10,
    // and the lowest bit itself. The bar is composed only when shouldExecute returns true.
    if (`$composer`.shouldExecute(`$changed` and 0b0011 != 0b0010, `$changed` and 0b0001)) {
        // Both slots pass currentComposer and a changed mask of 0. The actions slot also forwards
        // its RowScope receiver as this.
        TopAppBar(
            title = {},
            navigationIcon = { ->
                dictationScreenAppBarNavigation(
                    navController,
                    currentComposer,
                    0,
                )
            },
            actions = {
                dictationScreenAppBarActions(
                    wordDetails,
                    currentIndex,
                    this,
                    currentComposer,
                    0,
                )
            },
        )
    } else {
        // Skipping keeps the bar from the last composition instead of rebuilding it.
        `$composer`.skipToGroupEnd()
    }
}
