/*
 * Runs a shadow-reading practice screen. It loads words that have example sentences, steps through
 * them by index, records the user's voice and plays it back, and draws a scrolling waveform while
 * recording. All state lives in remembered holders inside ShadowReadingScreen and is handed down
 * to the top bar and the content composable, which read and write the same currentIndex and
 * recordingState. When the player completes or fails it sets recordingState back to IDLE, which
 * restarts the waveform effect and zeroes the bars.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.StopCircle
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import androidx.navigation.NavController
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.WordExample
import com.pelrefen.japanese.domain.model.WordDetail
import com.pelrefen.japanese.platform.AppPermission
import com.pelrefen.japanese.platform.AudioPlayerEngine
import com.pelrefen.japanese.platform.AudioRecorder
import com.pelrefen.japanese.platform.LocalPlatformContext
import com.pelrefen.japanese.platform.PermissionRequester
import com.pelrefen.japanese.platform.PlatformContext
import com.pelrefen.japanese.platform.rememberPermissionRequester
import com.pelrefen.japanese.ui.components.FuriganaSentence
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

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
    val app = AppContainer.instance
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
        hasPermission.value = micPermission.isGranted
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
            val words = app.wordRepository.getStudyWords(jlptTarget, limit = 20)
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
        recordingPlayer.onEnded = { recordingState.value = RecordingState.IDLE }
        onDispose {
            runCatching { recorder.stop() }
            recordingPlayer.release()
        }
    }
    LaunchedEffect(recordingPlayer) {
        recordingPlayer.failure.collect { if (it != null) recordingState.value = RecordingState.IDLE }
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
                    val rawAmp = recorder.maxAmplitude.toFloat()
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

// ---- merged from ShadowReadingScreen.3.kt ----
/*
 * Two private composables draw the playback controls for a shadow-reading recording from a shared
 * MutableState<RecordingState>. Each reads recordingState.value during composition, so Compose
 * redraws the icon whenever that state changes. Both switch to a stop glyph only while the state
 * is PLAYING_RECORDING.
 */
// --- 录音控制图标 ---
@Composable
private fun RecordingControlIcon(recordingState: MutableState<RecordingState>) {
    Box(contentAlignment = Alignment.Center) {
        // Any state other than PLAYING_RECORDING, including states with no recording yet, shows
        // Replay.
        val icon = if (recordingState.value == RecordingState.PLAYING_RECORDING)
            Icons.Default.Stop else Icons.Default.Replay
        // Highlighted only once a recording exists or is playing back
        val tint = when (recordingState.value) {
            RecordingState.RECORDED, RecordingState.PLAYING_RECORDING -> AppColors.success
            else -> AppColors.textPlaceholder
        }
        Icon(icon, "回放", Modifier.size(28.dp), tint = tint)
    }
}

/**
 * Unlike RecordingControlIcon, this icon is always tinted AppColors.success whatever the state.
 * Only its glyph follows the state, and at 36.dp it is drawn larger.
 */
@Composable
private fun RecordingCircleIcon(recordingState: MutableState<RecordingState>) {
    // For example, PLAYING_RECORDING gives StopCircle, and RECORDED or any other state gives
    // PlayCircle.
    val recordedIcon = if (recordingState.value == RecordingState.PLAYING_RECORDING)
        Icons.Default.StopCircle else Icons.Default.PlayCircle
    val recordedColor = AppColors.success
    Icon(recordedIcon, "播放录音", Modifier.size(36.dp), tint = recordedColor)
}

// ---- merged from ShadowReadingScreen.4.kt ----
/*
 * Renders one shadow-reading example from a WordExample and lets the user switch kana readings on
 * or off. The on/off flag lives in a MutableState owned by the caller, which is read through
 * isKanaShown and written through setKanaShown, so a change redraws the sentence and the toggle
 * icon together.
 */
// Draws one example: its Japanese sentence with furigana, a kana toggle
// button, and the Chinese translation, laid out in a column.
@Composable
private fun ShadowReadingExample(
    currentExample: WordExample,
    showKana: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(AppSpacing.xl),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The kana flag is read again on every recomposition, so the readings above the sentence
        // follow the toggle without any local state.
        FuriganaSentence(
            sentence = currentExample.sentenceJa,
            kana = currentExample.sentenceKana,
            fontSize = 22,
            color = MaterialTheme.colorScheme.onSurface,
            showFurigana = isKanaShown(showKana),
        )

        Spacer(modifier = Modifier.height(AppSpacing.md))

        Row(verticalAlignment = Alignment.CenterVertically) {
            // The click writes the negation of the current value, so false becomes true and the
            // next click returns it to false.
            IconButton(onClick = { setKanaShown(showKana, !isKanaShown(showKana)) }) {
                // The icon gets the same state object, so it always matches what the sentence
                // shows.
                KanaToggleIconContent(showKana)
            }
        }

        Spacer(modifier = Modifier.height(AppSpacing.sm))
        // The Chinese translation is always shown, whatever the kana setting.
        Text(
            currentExample.sentenceZh,
            style = AppFont.body,
            color = AppColors.primary
        )
    }
}

// ---- merged from ShadowReadingScreen.5.kt ----
/*
 * Draws one vertical bar per amplitude sample in a fixed-height row. Both inputs are read from
 * MutableState during composition, so replacing the amplitude list or changing the recording state
 * elsewhere redraws the bars.
 */
// Draws the row of amplitude bars for the shadow reading recording view.
@Composable
private fun ShadowReadingBars(
    amplitudes: MutableState<List<Float>>,
    recordingState: MutableState<RecordingState>
) {
    // The row is 60dp tall with bars centred vertically, so the tallest bar (52dp at amplitude 1)
    // still fits. SpaceEvenly spreads however many bars the list holds.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp)
            .padding(horizontal = AppSpacing.md),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // An amplitude of 0.5 gives 8dp + 22dp = 30dp. An empty list draws no bars.
        amplitudes.value.forEach { amp ->
            // Minimum height of 8dp, growing by up to 44dp with the amplitude
            val barHeight = 8.dp + (amp * 44.dp)
            // Clipping before the background rounds the fill. A 2dp radius on a 4dp width gives
            // fully rounded ends.
            Box(
                modifier = Modifier
                    .width(4.dp)
                    .height(barHeight)
                    .clip(RoundedCornerShape(2.dp))
                    .background(
                        if (recordingState.value == RecordingState.RECORDING)
                            AppColors.rateAgain.copy(alpha = 0.7f)
                        else
                            AppColors.primary.copy(alpha = 0.5f)
                    )
            )
        }
    }
}

// ---- merged from ShadowReadingScreen.6.kt ----
/*
 * Builds the shadow-reading control row. The left column plays the original audio for the current
 * example, and the right column plays or stops the user's recording. The caller owns the recording
 * state and file path and passes them in as MutableState objects. The click handler reads the
 * state to choose between playing and stopping, and the icon reads the same state. Any write to
 * recordingState.value therefore recomposes the button's icon.
 */
// Row of controls for playing the original audio and for playing or stopping the user's recording.
@Composable
private fun ShadowReadingControls(
    scope: CoroutineScope,
    app: AppContainer,
    currentExample: WordExample,
    recordingPlayer: AudioPlayerEngine,
    recordingState: MutableState<RecordingState>,
    recordingFilePath: MutableState<String?>,
) {
        // Both columns have weight 1f, so they split the space left after the fixed 1dp divider
        // into equal halves.
        Row(
            modifier = Modifier.padding(AppSpacing.md),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Original playback button
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("原音", color = AppColors.primary, style = AppFont.caption.copy(fontWeight = FontWeight.SemiBold))
                Spacer(Modifier.height(AppSpacing.sm))
                // The call runs in the caller's scope, so it stops when that scope is cancelled.
                // Each tap starts a new job, and jobs from earlier taps are not cancelled here.
                IconButton(onClick = { scope.launch { playShadowExample(app, currentExample) } }) {
                    Icon(Icons.Filled.PlayArrow, contentDescription = null)
                }
            }

            // Divider
            Box(
                modifier = Modifier.width(1.dp).height(48.dp).background(MaterialTheme.colorScheme.outline),
            )

            // Recording button
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("我的录音", color = AppColors.success, style = AppFont.caption.copy(fontWeight = FontWeight.SemiBold))
                Spacer(Modifier.height(AppSpacing.sm))
                IconButton(
                    onClick = {
                        when (recordingState.value) {
                            // PLAYING_RECORDING leads to a stop and RECORDING is ignored. Every
                            // other state goes to playRecording with the stored file path.
                            RecordingState.PLAYING_RECORDING -> stopPlayback(recordingPlayer, recordingState)
                            RecordingState.RECORDING -> Unit
                            else -> playRecording(recordingPlayer, recordingFilePath, recordingState)
                        }
                    },
                ) {
                    // The icon is drawn from recordingState, so it changes whenever the state
                    // changes.
                    RecordingControlIcon(recordingState)
                }
            }
        }
}

// ---- merged from ShadowReadingScreen.7.kt ----
/*
 * Holds the recording, playback and word-advance logic of a shadow-reading study screen, all
 * working on state holders the caller owns and passes in. A take moves from IDLE to RECORDING to
 * RECORDED, toggles between RECORDED and PLAYING_RECORDING during playback, and returns to IDLE
 * when the next word is shown. The file path set by startRecording is read by playRecording and
 * deleted by moveToNext. The private extension properties give each MutableState a named getter
 * and setter.
 */
private var MutableState<List<WordDetail>>.wordDetails: List<WordDetail>
    get() = value
    set(v) { value = v }

private var MutableIntState.currentIndex: Int
    get() = intValue
    set(v) { intValue = v }

private var MutableState<Boolean>.showKana: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<Boolean>.isLoading: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<RecordingState>.recordingState: RecordingState
    get() = value
    set(v) { value = v }

private var MutableState<String?>.recordingFilePath: String?
    get() = value
    set(v) { value = v }

private var MutableState<Boolean>.hasPermission: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<List<Float>>.amplitudes: List<Float>
    get() = value
    set(v) { value = v }

// ── Recording lifecycle ──────────────────────────────────────────────────────
private fun startRecording(
    micPermission: PermissionRequester,
    context: PlatformContext,
    recorder: AudioRecorder,
    hasPermission: MutableState<Boolean>,
    recordingFilePath: MutableState<String?>,
    recordingState: MutableState<RecordingState>
) {
    // Without permission this only asks for it and returns, so the caller must start recording
    // again once permission is granted.
    if (!hasPermission.hasPermission) { micPermission.request(); return }
    // The timestamp gives each take its own file in the cache directory, and the recorder supplies
    // the extension.
    val file = File(context.cacheDir, "shadow_recording_${System.currentTimeMillis()}.${recorder.fileExtension}")
    recordingFilePath.recordingFilePath = file.absolutePath
    // The state becomes RECORDING only if start returns; any exception leaves it IDLE.
    try { recorder.start(file); recordingState.recordingState = RecordingState.RECORDING }
    catch (e: Exception) { recordingState.recordingState = RecordingState.IDLE }
}

private fun stopRecording(
    recorder: AudioRecorder,
    recordingState: MutableState<RecordingState>
) {
    // A failure in stop is ignored, and the state still becomes RECORDED so playback is offered.
    runCatching { recorder.stop() }
    recordingState.recordingState = RecordingState.RECORDED
}

// ── Playback ─────────────────────────────────────────────────────────────────
private fun playRecording(
    recordingPlayer: AudioPlayerEngine,
    recordingFilePath: MutableState<String?>,
    recordingState: MutableState<RecordingState>
) {
    // Returns silently if nothing was recorded or the file is gone, for example after a failed
    // start.
    val path = recordingFilePath.recordingFilePath ?: return
    val file = File(path)
    if (!file.exists()) return
    // Resets the player before it loads the recording as a file URI.
    recordingPlayer.stop()
    recordingPlayer.load(file.toURI().toString())
    recordingPlayer.play()
    recordingState.recordingState = RecordingState.PLAYING_RECORDING
}

private fun stopPlayback(
    recordingPlayer: AudioPlayerEngine,
    recordingState: MutableState<RecordingState>
) {
    recordingPlayer.stop()
    // Goes back to RECORDED, not IDLE, so the same take can be replayed.
    recordingState.recordingState = RecordingState.RECORDED
}

// ── Navigation helpers ───────────────────────────────────────────────────────
private fun moveToNext(
    navController: NavController,
    recordingFilePath: MutableState<String?>,
    recordingState: MutableState<RecordingState>,
    showKana: MutableState<Boolean>,
    amplitudes: MutableState<List<Float>>,
    currentIndex: MutableIntState,
    wordDetails: MutableState<List<WordDetail>>
) {
    // Delete errors are ignored, but the path is still cleared so an old take is never replayed on
    // the next word.
    try { recordingFilePath.recordingFilePath?.let { File(it).delete() } } catch (_: Exception) {}
    recordingFilePath.recordingFilePath = null
    recordingState.recordingState = RecordingState.IDLE
    showKana.showKana = true
    // Reset the waveform bars to silence
    amplitudes.amplitudes = List(30) { 0f }
    // With 5 words, indexes 0 to 3 advance and index 4 pops the screen. With an empty list, size -
    // 1 is -1, so it also pops.
    if (currentIndex.currentIndex < wordDetails.wordDetails.size - 1) {
        currentIndex.currentIndex++
    } else {
        navController.popBackStack()
    }
}

// ── Content ──────────────────────────────────────────────────────────────────
private fun isKanaShown(showKana: MutableState<Boolean>): Boolean = showKana.showKana

private fun setKanaShown(showKana: MutableState<Boolean>, shown: Boolean) {
    showKana.showKana = shown
}

// Eye icon of the kana toggle: open while the readings are shown.
@Composable
private fun KanaToggleIconContent(showKana: MutableState<Boolean>) {
    Icon(
        if (showKana.showKana) Icons.Default.Visibility else Icons.Default.VisibilityOff,
        contentDescription = "假名",
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

// Body of the screen: the example sentence, the waveform, the record button, the playback
// controls and the button to the next sentence. Without a microphone grant the record button
// asks for it first.
@Composable
private fun shadowReadingContent(
    currentWord: WordDetail?,
    currentExample: WordExample?,
    isLoading: MutableState<Boolean>,
    navController: NavController,
    showKana: MutableState<Boolean>,
    recordingState: MutableState<RecordingState>,
    amplitudes: MutableState<List<Float>>,
    scope: CoroutineScope,
    app: AppContainer,
    micPermission: PermissionRequester,
    context: PlatformContext,
    recorder: AudioRecorder,
    recordingPlayer: AudioPlayerEngine,
    hasPermission: MutableState<Boolean>,
    recordingFilePath: MutableState<String?>,
    currentIndex: MutableIntState,
    wordDetails: MutableState<List<WordDetail>>,
    paddingValues: PaddingValues,
) {
    Box(
        modifier = Modifier.fillMaxSize().padding(paddingValues),
        contentAlignment = Alignment.Center,
    ) {
        when {
            isLoading.isLoading -> CircularProgressIndicator(color = AppColors.primary)
            currentWord == null || currentExample == null -> Text(
                "暂无可跟读的例句",
                style = AppFont.body,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            else -> Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    currentWord.word.kanji ?: currentWord.word.kana,
                    style = AppFont.heading,
                    color = MaterialTheme.colorScheme.onSurface,
                    modifier = Modifier.padding(top = AppSpacing.lg),
                )
                ShadowReadingExample(currentExample, showKana)
                ShadowReadingBars(amplitudes, recordingState)
                Spacer(Modifier.height(AppSpacing.md))
                IconButton(
                    onClick = {
                        if (recordingState.recordingState == RecordingState.RECORDING) {
                            stopRecording(recorder, recordingState)
                        } else {
                            if (recordingState.recordingState == RecordingState.PLAYING_RECORDING) {
                                stopPlayback(recordingPlayer, recordingState)
                            }
                            startRecording(micPermission, context, recorder, hasPermission, recordingFilePath, recordingState)
                        }
                    },
                    modifier = Modifier.size(72.dp),
                ) {
                    Icon(
                        if (recordingState.recordingState == RecordingState.RECORDING) Icons.Default.Stop else Icons.Default.Mic,
                        contentDescription = "录音",
                        modifier = Modifier.size(48.dp),
                        tint = if (recordingState.recordingState == RecordingState.RECORDING) AppColors.rateAgain else AppColors.primary,
                    )
                }
                Text(
                    when (recordingState.recordingState) {
                        RecordingState.RECORDING -> "录音中…点击停止"
                        RecordingState.IDLE -> if (hasPermission.hasPermission) "点击开始录音" else "点击授权麦克风"
                        else -> "点击重新录音"
                    },
                    style = AppFont.caption,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(AppSpacing.md))
                ShadowReadingControls(scope, app, currentExample, recordingPlayer, recordingState, recordingFilePath)
                Spacer(Modifier.height(AppSpacing.lg))
                Button(onClick = {
                    runCatching { recorder.stop() }
                    recordingPlayer.stop()
                    moveToNext(navController, recordingFilePath, recordingState, showKana, amplitudes, currentIndex, wordDetails)
                }) {
                    Text(if (currentIndex.currentIndex < wordDetails.wordDetails.size - 1) "下一句" else "完成")
                }
                Spacer(Modifier.height(AppSpacing.xl))
            }
        }
    }
}
