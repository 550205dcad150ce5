/*
 * Runs a shadow-reading practice screen. It loads words that have example sentences, steps through
 * them by index, records the user's voice and plays it back, and draws a scrolling waveform while
 * recording. All state lives in remembered holders inside ShadowReadingScreen and is handed down
 * to the top bar and the content composable, which read and write the same currentIndex and
 * recordingState. When the player completes or fails it sets recordingState back to IDLE, which
 * restarts the waveform effect and zeroes the bars.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.domain.model.WordDetail
import com.pelrefen.japanese.platform.AppPermission
import com.pelrefen.japanese.platform.LocalPlatformContext
import com.pelrefen.japanese.platform.rememberPermissionRequester
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * A null wordId starts a batch session. When wordId is given, exampleId chooses which of that
 * word's examples to use.
 */
@Composable
fun ShadowReadingScreen(
    navController: NavController,
    wordId: Long? = null,
    exampleId: Long? = null
) {
    val app = AppContainer.getInstance()
    val context = LocalPlatformContext.current
    val scope = rememberCoroutineScope()

    val wordDetails = remember { mutableStateOf<List<WordDetail>>(emptyList()) }
    val currentIndex = remember { mutableIntStateOf(0) }
    val showKana = remember { mutableStateOf(true) }
    val isLoading = remember { mutableStateOf(true) }
    val recordingState = remember { mutableStateOf(RecordingState.IDLE) }
    // The recorder and player are created once and survive recomposition. The player is released
    // by the DisposableEffect below.
    val recorder = remember { app.platform.createRecorder() }
    val recordingPlayer = remember { app.platform.createAudioPlayer() }
    val recordingFilePath = remember { mutableStateOf<String?>(null) }
    val hasPermission = remember { mutableStateOf(false) }
    // hasPermission starts false, so the effect below copies the current grant state into it on
    // first composition.
    val micPermission = rememberPermissionRequester(AppPermission.RECORD_AUDIO) { granted ->
        hasPermission.value = granted
    }
    LaunchedEffect(Unit) {
        hasPermission.value = micPermission.isGranted()
    }

    // 录音波形动画
    val amplitudes = remember {
        // Always holds 30 samples, with the newest at the end.
        mutableStateOf(List(30) { 0f })
    }

    // 加载跟读内容：指定 wordId 时只读该单词+该例句，否则按 JLPT 取 20 个
    val jlptTarget = LocalPlatformContext.current.prefs("settings").getString("jlpt_target", "N5") ?: "N5"
    LaunchedEffect(wordId, exampleId) {
        if (wordId != null) {
            val detail = app.wordRepository.getWordDetail(wordId)
            // For example, if exampleId 7 is not among the word's examples, the first example is
            // used. If the word has no examples, the list ends up empty.
            val example = detail?.examples?.firstOrNull { it.id == exampleId } ?: detail?.examples?.firstOrNull()
            wordDetails.value = if (detail != null && example != null) {
                // The copy narrows examples to the chosen one, so currentExample's firstOrNull
                // picks exactly it.
                listOf(detail.copy(examples = listOf(example)))
            } else emptyList()
        } else {
            val words = app.wordRepository.getStudyWords(jlptTarget, count = 20)
            val details = app.wordRepository.getWordDetails(words.map { it.id })
                .filter { it.examples.isNotEmpty() }
            wordDetails.value = details
        }
        // This is cleared even when the list is empty, so the content sees "loaded, nothing to
        // show".
        isLoading.value = false
    }

    // 录音播放回调
    DisposableEffect(Unit) {
        recordingPlayer.setOnCompletion { recordingState.value = RecordingState.IDLE }
        recordingPlayer.setOnError { recordingState.value = RecordingState.IDLE }
        onDispose { recordingPlayer.release() }
    }

    // getOrNull yields null instead of throwing when the index is outside the list, for example
    // with an empty list.
    val currentWord = wordDetails.value.getOrNull(currentIndex.intValue)
    val currentExample = currentWord?.examples?.firstOrNull()

    // 波形动画：录音时每 100ms 更新
    LaunchedEffect(recordingState.value) {
        if (recordingState.value == RecordingState.RECORDING) {
            while (isActive) {
                try {
                    val rawAmp = recorder.getMaxAmplitude().toFloat()
                    // A raw value of 10000 becomes 0.5, and 30000 becomes 1.5, which is then
                    // clamped to 1.
                    val amp = rawAmp / 20000f // 归一化
                    // Dropping the oldest sample and appending the new one keeps the length at 30
                    // and scrolls the bars left.
                    amplitudes.value = amplitudes.value.drop(1) + minOf(amp, 1f)
                } catch (_: Exception) {}
                delay(100)
            }
        } else if (recordingState.value == RecordingState.IDLE) {
            amplitudes.value = List(30) { 0f }
        }
    }

    Scaffold(
        topBar = { shadowReadingTopBar(navController, wordDetails, currentIndex) }
    ) { paddingValues ->
        shadowReadingContent(currentWord, currentExample, isLoading, navController, showKana, recordingState, amplitudes, scope, app, micPermission, context, recorder, recordingPlayer, hasPermission, recordingFilePath, currentIndex, wordDetails, paddingValues)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun shadowReadingTopBar(navController: NavController, wordDetails: MutableState<List<WordDetail>>, currentIndex: MutableIntState) {
    TopAppBar(
        title = { Text("跟读练习") },
        navigationIcon = {
            IconButton(onClick = { navController.popBackStack() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
            }
        },
        actions = {
            Text(
                text = "${currentIndex.intValue + 1} / ${wordDetails.value.size}",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.width(8.dp))
        }
    )
}
