/*
 * Renders the Japanese Q&A chat screen from one AskViewModel, whose single ui state drives
 * everything shown. User actions call view-model methods directly, and the screen only reads the
 * resulting state back. Depending on that state it shows a loading spinner, an empty placeholder,
 * or a list with session tabs, quick-ask buttons and the chat card. Toast and error messages are
 * passed back to the view model's consume methods when dismissed. Study time is flushed when the
 * screen stops and when it leaves composition.
 */
package com.pelrefen.japanese.ui.ai

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.pelrefen.japanese.platform.rememberImageSourcePicker
import com.pelrefen.japanese.platform.LocalPlatformContext
import com.pelrefen.japanese.ui.exam.ExamToast
import com.pelrefen.japanese.ui.exam.ExamScaffold

// The AskScreen composable wires its view model, effects, toast, error dialog and scaffold together.
@Composable
fun AskScreen(
    onBack: () -> Unit,
    viewModel: AskViewModel = viewModel(factory = viewModelFactory { initializer { AskViewModel(qbankContainer(), studyTimeStore()) } }),
) {
    // collectAsState turns the view model's flow into Compose state, so each new value recomposes
    // this function.
    val uiState = viewModel.ui.collectAsState()
    val context = LocalPlatformContext.current

    // The picker hands the picked bytes and MIME type to addImage, and the returned launcher goes
    // to ChatCard as onPickImage.
    val pickImage = rememberImageSourcePicker(title = "添加图片") { picked ->
        viewModel.addImage(picked.bytes, picked.mimeType)
    }

    // Keyed on Unit, so load runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.load() }
    // Flushing both on ON_STOP and on dispose covers backgrounding the app and leaving the screen.
    // When both happen, flushStudyTime is called twice.
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) { viewModel.flushStudyTime() }
    DisposableEffect(Unit) {
        onDispose { viewModel.flushStudyTime() }
    }

    val ui = uiState.value
    ExamToast(message = ui.toast, onDismiss = viewModel::consumeToast)
    // The dialog stays up while errorMessage is non-null, and both an outside dismissal and the
    // button call consumeError.
    ui.errorMessage?.let { msg ->
        AlertDialog(
            onDismissRequest = viewModel::consumeError,
            confirmButton = { TextButton(onClick = viewModel::consumeError) { Text("确定") } },
            title = { Text("提示") },
            text = { Text(msg, fontWeight = FontWeight.SemiBold) },
        )
    }

    ExamScaffold(title = "日语问答", onBack = onBack) { padding ->
        when {
            // Branch order matters: loading is checked first, so the spinner shows even while
            // sessions is still empty.
            ui.loading -> Box(Modifier.padding(padding).fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            ui.sessions.isEmpty() -> Box(Modifier.padding(padding).fillMaxSize(), contentAlignment = Alignment.Center) {
                EmptyBox(message = "暂无会话")
            }
            else -> LazyColumn(Modifier.padding(padding).fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
                item {
                    SessionTabs(
                        sessions = ui.sessions,
                        activeId = ui.activeSessionId,
                        onCreate = viewModel::createSession,
                        onSwitch = viewModel::switchSession,
                        onDelete = viewModel::deleteSession,
                    )
                }
                item { Spacer(Modifier.height(10.dp)) }
                item {
                    // Asking about the whole paper needs a "paper" session with a non-blank
                    // paperId. All quick buttons are disabled while a send is in progress.
                    QuickButtons(
                        canAskWholePaper = ui.sessionKind == "paper" && ui.paperId.isNotBlank(),
                        enabled = !ui.sending,
                        onAskQuestion = { viewModel.askQuickQuestion(preview = false) },
                        onAskPreview = { viewModel.askQuickQuestion(preview = true) },
                        onAskPaper = { viewModel.askWholePaper(preview = false) },
                    )
                }
                item { Spacer(Modifier.height(10.dp)) }
                item {
                    // ChatCard receives the whole ui state rather than selected fields, so any
                    // state change can affect it.
                    ChatCard(
                        ui = ui,
                        onPickImage = pickImage,
                        onSend = viewModel::send,
                        onRetry = viewModel::retryLast,
                    )
                }
            }
        }
    }
}
