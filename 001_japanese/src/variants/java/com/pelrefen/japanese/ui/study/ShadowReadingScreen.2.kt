/*
 * Shows one word for shadow reading, meaning its two-part name, its explanation and its image,
 * plus a microphone button that records the user. Word data comes from the view model. The word of
 * the day is the default, and in learn mode the session list replaces it, with the session index
 * choosing the entry shown. Recording follows a small local state machine (IDLE, RECORDING,
 * RECORDED) that the mic button drives. Microphone permission is checked once on entry and can be
 * requested again from a button. The recorder and player live as long as this composition and are
 * freed when it leaves.
 */
package com.pelrefen.japanese.ui.study

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.pelrefen.japanese.platform.AudioPlayerEngine
import com.pelrefen.japanese.platform.AudioRecorder
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShadowReadingScreen(
    navController: NavController,
    viewModel: StudyViewModel = getViewModel()
) {
    val wordOfTheDay by viewModel.wordOfTheDay.collectAsState()
    val sessionTotal by viewModel.wordDetails.collectAsState()
    val sessionIndex by viewModel.sessionIndex.collectAsState()
    val isLearn = viewModel.isLearnMode

    // Local copy of the list being shown; it starts empty, so the first frames render blank text
    // until an effect below fills it.
    var wordDetails by remember { mutableStateOf(listOf<WordDetail>()) }
    // Re-runs whenever the word of the day changes and wraps it in a one-element list, so the same
    // index logic serves both modes.
    LaunchedEffect(wordOfTheDay) { if (wordOfTheDay != null && !(isLearn && sessionTotal.isNotEmpty())) wordDetails = listOf(wordOfTheDay!!) }
    // In learn mode a non-empty session list overrides the single word; an empty session is
    // ignored, so the word of the day stays on screen.
    LaunchedEffect(sessionTotal) { if (isLearn && sessionTotal.isNotEmpty()) wordDetails = sessionTotal }
    // Outside learn mode only the first (and only) entry is ever shown.
    val displayIdx = if (isLearn) sessionIndex else 0

    // nameRu holds both names separated by the first space; limit = 2 keeps any later spaces in
    // the second part, e.g. "a b c" splits into "a" and "b c", and this block takes "a".
    val nameRu = remember(wordDetails, displayIdx) {
        val parts = wordDetails.getOrNull(displayIdx)?.word?.nameRu.orEmpty().split(" ", limit = 2)
        parts.getOrElse(0) { "" }
    }
    // Same split, taking the second part; a name with no space yields an empty string here.
    val nameJa = remember(wordDetails, displayIdx) {
        val parts = wordDetails.getOrNull(displayIdx)?.word?.nameRu.orEmpty().split(" ", limit = 2)
        parts.getOrElse(1) { "" }
    }
    // An index past the list end or a missing field falls back to an empty string rather than
    // failing.
    val explanation = wordDetails.getOrNull(displayIdx)?.word?.explanation.orEmpty()
    val wordImage = wordDetails.getOrNull(displayIdx)?.word?.image.orEmpty()

    var showKana by remember { mutableStateOf(true) }
    var hasPermission by remember { mutableStateOf(false) }
    var recordingState by remember { mutableStateOf(RecordingState.IDLE) }
    var recordedUri by remember { mutableStateOf<String?>(null) }
    var recordingError by remember { mutableStateOf<String?>(null) }

    val catColor = Color.White

    // Remembered once, so recomposition reuses the same recorder and player until the dispose
    // effect below releases them.
    val recorder = remember { AudioRecorder() }
    val recordingPlayer = remember { AudioPlayerEngine() }

    // The launcher's callback stores whether the user granted the request, which switches the UI
    // between the permission button and the mic button.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { hasPermission = it }

    // Runs once on entry and prompts only when permission is not already held.
    LaunchedEffect(Unit) {
        hasPermission = recorder.hasPermission()
        // Only when the check above fails is the system prompt shown.
        if (!hasPermission) permLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }

    // The end-of-playback callback returns the state to RECORDED. On dispose, an active recording
    // is stopped before the recorder is released.
    DisposableEffect(Unit) {
        recordingPlayer.setOnEnded { recordingState = RecordingState.RECORDED }
        onDispose {
            recordingPlayer.release()
            if (recorder.isRecording) recorder.stop()
            recorder.release()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = { IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "В обычный режим") } },
                actions = {
                    if (wordDetails.isNotEmpty()) {
                        // Shows a 1-based position, e.g. index 0 of a 5-word list reads "1/5".
                        Text("${displayIdx + 1}/${wordDetails.size}", style = AppFont.body.copy(color = MaterialTheme.colorScheme.onSurfaceVariant), modifier = Modifier.padding(end = AppSpacing.base))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
                windowInsets = WindowInsets(0, 0, 0, 0)
            )
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(AppSpacing.lg), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(nameRu, style = AppFont.english.copy(color = AppColors.textPrimary), textAlign = TextAlign.Center, maxLines = 2)
            Spacer(Modifier.height(AppSpacing.sm))
            if (showKana) Text(nameJa, style = AppFont.japanese.copy(color = AppColors.textPrimary), textAlign = TextAlign.Center, maxLines = 2)
            IconButton(onClick = { showKana = !showKana }) { Icon(if (showKana) Icons.Filled.Visibility else Icons.Filled.VisibilityOff, "假名", modifier = Modifier.size(20.dp), tint = AppColors.primary) }
            Spacer(Modifier.height(AppSpacing.lg))
            Box(modifier = Modifier.fillMaxWidth().background(catColor.copy(alpha = 0.12f), RoundedCornerShape(AppRadius.lg)).padding(AppSpacing.lg), contentAlignment = Alignment.Center) {
                Text(explanation, style = AppFont.cardExplanation.copy(color = AppColors.textPrimary), textAlign = TextAlign.Center, maxLines = 4)
            }
            Spacer(Modifier.height(AppSpacing.lg))
            // The image description uses the second name part and falls back to the first when it
            // is blank.
            ShadowReadingImage(wordImage, "${nameJa.takeIf { it.isNotBlank() } ?: nameRu}的图片")
            Spacer(Modifier.height(AppSpacing.xxxxl))

            // Until permission is granted, this button takes the place of the mic and asks again.
            if (!hasPermission) {
                Button(onClick = { permLauncher.launch(Manifest.permission.RECORD_AUDIO) }, shape = RoundedCornerShape(AppRadius.full), colors = ButtonDefaults.buttonColors(containerColor = AppColors.rateAgain)) { Text("允许录音", color = Color.White) }
            } else {
                Box(modifier = Modifier.size(72.dp).clip(CircleShape).background(if (recordingState == RecordingState.RECORDING) AppColors.rateAgain else MaterialTheme.colorScheme.surfaceVariant).clickable {
                    // Each tap clears any previous error before changing state.
                    recordingError = null
                    // Tapping during RECORDING stops and marks RECORDED; from IDLE or RECORDED a
                    // tap starts a new recording.
                    if (recordingState == RecordingState.RECORDING) { recorder.stop(); recordingState = RecordingState.RECORDED }
                    else { recorder.start(); recordingState = RecordingState.RECORDING }
                }, contentAlignment = Alignment.Center) {
                    Box(contentAlignment = Alignment.Center) {
                        // The icon, its description and its tint all follow the recording state: a
                        // white stop icon while recording, otherwise the mic.
                        Icon(if (recordingState == RecordingState.RECORDING) Icons.Filled.Stop else Icons.Filled.Mic, if (recordingState == RecordingState.RECORDING) "停止" else "录音", modifier = Modifier.size(32.dp), tint = if (recordingState == RecordingState.RECORDING) Color.White else AppColors.rateAgain)
                    }
                }
                // The error line and its spacer appear only while an error message is set.
                recordingError?.let { Spacer(Modifier.height(AppSpacing.sm)); Text(it, style = AppFont.caption.copy(color = AppColors.error)) }
            }
            Spacer(Modifier.height(AppSpacing.xxxl))
            // The hint names the advance control, which differs between learn mode and the
            // single-word view.
            Text("按 ${if (isLearn) "右箭头" else "下一步"} →", style = AppFont.caption.copy(color = AppColors.textTertiary))
        }
    }
}
