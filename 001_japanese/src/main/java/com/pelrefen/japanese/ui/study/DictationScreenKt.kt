/*
 * Private building blocks for a dictation study screen: a back button, a progress counter, right
 * and wrong tallies, and guards on typing and submitting. The guards take the current input and
 * the revealed flag as arguments and pass work on to callbacks from the caller, so they hold no
 * state themselves. Submission runs in the caller's coroutine scope.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.navigation.NavController
import com.pelrefen.japanese.domain.model.WordDetail
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun BackButton(navController: NavController) {
    // Pops the current destination off the navigation stack and returns to the previous screen.
    IconButton(onClick = { navController.popBackStack() }) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }
}

@Composable
private fun RowScope.TopBarProgress(
    wordDetails: List<WordDetail>,
    currentIndex: Int
) {
    // With no words loaded the counter is hidden, so it never shows a fraction like 1/0.
    if (wordDetails.isNotEmpty()) {
        // currentIndex is zero-based, so index 0 of 10 words reads as 1/10.
        Text(
            text = "${currentIndex + 1}/${wordDetails.size}",
            style = AppFont.body.copy(
                color = MaterialTheme.colorScheme.onSurfaceVariant
            ),
            modifier = Modifier.padding(end = AppSpacing.base)
        )
    }
}

@Composable
private fun CorrectCountLabel(correctCount: Int) {
    Text(
        text = "✓ $correctCount",
        style = AppFont.caption.copy(
            color = AppColors.rateGood,
            fontWeight = FontWeight.Bold
        ),
        modifier = Modifier.padding(
            horizontal = AppSpacing.md,
            vertical = AppSpacing.xs
        )
    )
}

@Composable
private fun IncorrectCountLabel(incorrectCount: Int) {
    Text(
        text = "✗ $incorrectCount",
        style = AppFont.caption.copy(
            color = AppColors.rateAgain,
            fontWeight = FontWeight.Bold
        ),
        modifier = Modifier.padding(
            horizontal = AppSpacing.md,
            vertical = AppSpacing.xs
        )
    )
}

/**
 * Lets the keyboard's Done action call the same submit callback.
 */
private fun KeyboardActionScope.onDone(submitAnswer: () -> Unit) {
    submitAnswer()
}

// Hides the keyboard and grades the answer in the background, once per question.
private fun submitIfReady(
    userInput: String,
    isRevealed: Boolean,
    focusManager: FocusManager,
    scope: CoroutineScope,
    submitAnswer: () -> Unit
) {
    // Whitespace-only input counts as blank and is ignored, and a revealed question is never
    // graded twice.
    if (userInput.isNotBlank() && !isRevealed) {
        focusManager.clearFocus()
        // launch returns at once, so the caller goes on while submitAnswer runs in the given
        // scope.
        scope.launch { submitAnswer() }
    }
}

// Input is locked once the answer has been revealed.
private fun onUserInputChange(
    newValue: String,
    isRevealed: Boolean,
    updateUserInput: (String) -> Unit
) {
    if (!isRevealed) {
        updateUserInput(newValue)
    }
}

/**
 * Integer division drops any remainder toward zero: 7 gives 3 and -7 gives -3.
 */
private fun half(value: Int): Int = (value / 2)
