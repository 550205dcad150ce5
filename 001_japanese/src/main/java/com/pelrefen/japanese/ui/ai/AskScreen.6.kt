/*
 * Renders the ask screen from an AskUi state. When the gate is ready, a scrollable column shows
 * either the answer card or the composer, then the history list. Otherwise a shared exam state
 * view covers the login, intro, closed and retry cases. User actions go straight to AskViewModel
 * method references, so the composable keeps no state of its own apart from the scroll position.
 */
package com.pelrefen.japanese.ui.ai

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.pelrefen.japanese.ui.exam.ExamStateView
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

// Screen body laid out inside the scaffold: the answer or input area, the history list,
// the loading state, and the submitting overlay.
@Composable
private fun askScreenContent(
    viewModel: AskViewModel,
    uiState: State<AskUi>,
    pickImage: () -> Unit,
    padding: PaddingValues,
) {
    // Reading through the delegate inside composition subscribes to the State, so the body
    // recomposes whenever a new AskUi is published.
    val ui by uiState
    Box(Modifier.fillMaxSize().padding(padding)) {
        if (ui.gate.isReady()) {
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = AppSpacing.base, vertical = AppSpacing.md),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.lg),
            ) {
                val answer = ui.answer
                // A non-null answer replaces the composer, so the input area and the answer are
                // never shown together.
                if (answer != null) {
                    AnswerCard(answer, onAskAnother = viewModel::askAnother)
                } else {
                    Composer(ui = ui, viewModel = viewModel, onPickImage = pickImage)
                }
                // History sits outside the answer branch, so it is listed under both the answer
                // card and the composer.
                History(
                    items = ui.history,
                    onOpen = viewModel::open,
                    onDelete = viewModel::delete,
                )
                // Trailing space keeps the last history item from ending flush against the bottom
                // of the scroll area.
                Spacer(Modifier.height(AppSpacing.xl))
            }
        } else {
            // Any gate state other than ready lands here, and retrying calls viewModel.load.
            ExamStateView(
                state = ui.gate,
                loginPrompt = "登录后可以提问",
                intro = "学日语遇到的语法、句子、文章问题，拍张图或打几个字发过来。",
                closedTitle = "问答暂未开放",
                onRetry = viewModel::load,
            )
        }

        // The overlay is the Box's last child, so it draws on top of whichever branch is shown and
        // dims the whole padded area.
        if (ui.submitting) {
            Box(
                Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f)),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(color = Color.White)
                    Spacer(Modifier.height(AppSpacing.md))
                    Text("正在思考…", color = Color.White, style = AppFont.body)
                }
            }
        }
    }
}
