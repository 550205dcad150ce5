/*
 * Private wrappers that hand the ask screen's error dismissal, message text and show or delete
 * actions straight to AskViewModel, and read the current AskUi out of a Compose State.
 */
package com.pelrefen.japanese.ui.ai

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.pelrefen.japanese.data.exam.AskAnswer

// Helpers used by the ask screen: the error button, the message text,
// and the answer callbacks.

@Composable
private fun AskScreenErrorButton(viewModel: AskViewModel) {
    TextButton(onClick = { viewModel.consumeError() }) { Text("确定") }
}

@Composable
private fun AskScreenMessage(msg: String) {
    Text(msg)
}

private fun showAnswer(viewModel: AskViewModel, answer: AskAnswer) {
    viewModel.show(answer)
}

private fun deleteAnswer(viewModel: AskViewModel, answer: AskAnswer) {
    viewModel.delete(answer)
}

/**
 * Reading value during composition makes the caller recompose when this state changes.
 */
private fun askUiState(uiDelegate: State<AskUi>): AskUi {
    return uiDelegate.value
}
