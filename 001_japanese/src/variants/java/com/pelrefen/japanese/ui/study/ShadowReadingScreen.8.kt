/*
 * Runs a shadow-reading drill: it loads one word by id, or the N5 favorite words when there is no
 * such word, picks an example sentence for the current word, and lets the user play the original
 * audio, record their own attempt and play that attempt back. All state is local `remember` state
 * inside the composable. The nested functions startRecording, stopRecording, playRecording,
 * stopPlayback and moveToNext are the only writers of recordingState, and the buttons read it to
 * choose their colors, icons, labels and which action a tap takes. Nothing but the spinner renders
 * until the load effect clears isLoading, and moveToNext must reset the per-sentence state before
 * the index moves.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.pelrefen.japanese.domain.model.WordDetail
import com.pelrefen.japanese.platform.AudioPlayerEngine
import com.pelrefen.japanese.platform.AudioRecorder
import com.pelrefen.japanese.ui.components.GradientButton
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

import kotlinx.coroutines.launch

/**
 * Phases of the user's own recording for the current sentence: IDLE before any take, RECORDING
 * while the recorder runs, RECORDED once a file path exists, and PLAYING_RECORDING while that file
 * plays back.
 */
private enum class RecordingState {
    IDLE,
    RECORDING,
    RECORDED,
    PLAYING_RECORDING
}

/**
 * wordId and exampleId are both optional; a null wordId, or one the repository cannot resolve,
 * switches the screen to the favorites queue.
 */
@Composable
fun ShadowReadingScreen(
    navController: NavController,
    wordId: Long? = null,
    exampleId: Long? = null,
) {
    val app = LocalAppContainer.current
    // wordDetails is the practice queue and currentIndex points into it; the queue holds one word
    // when wordId resolves, otherwise all favorites.
    var wordDetails by remember { mutableStateOf<List<WordDetail>>(emptyList()) }
    var currentIndex by remember { mutableIntStateOf(0) }
    var showKana by remember { mutableStateOf(false) }
    var isLoading by remember { mutableStateOf(true) }
    var recordingState by remember { mutableStateOf(RecordingState.IDLE) }
    var amplitudes by remember { mutableStateOf<List<Float>>(emptyList()) }
    val scope = rememberCoroutineScope()
    val micPermission = LocalMicrophonePermission.current
    val context = LocalPlatformContext.current
    // recorder and recordingPlayer are remembered without keys, so one instance of each lives as
    // long as this screen stays in composition, built from the context read on first composition.
    val recorder = remember { AudioRecorder(context) }
    val recordingPlayer = remember { AudioPlayerEngine(context) }
    var hasPermission by remember { mutableStateOf(false) }
    // Holds the path returned by the last successful startRecording; playRecording does nothing
    // while it is null.
    var recordingFilePath by remember { mutableStateOf<String?>(null) }

    // getOrNull yields null for an empty queue (before loading finishes or with no favorites),
    // which leads to the empty-state branch below.
    val currentWord = wordDetails.getOrNull(currentIndex)
    // 优先使用指定的例句，否则随机选一句
    val currentExample = remember(currentWord, exampleId) {
        val examples = currentWord?.examples.orEmpty()
        // Being keyed on currentWord and exampleId keeps a random pick stable across
        // recompositions and redraws it only when the word changes; if no example has the
        // requested id, a random one is used, and a word with no examples yields null.
        examples.firstOrNull { it.id == exampleId } ?: examples.randomOrNull()
    }

    // Keyed on the remembered recorder, so the permission check runs once when the screen enters
    // composition.
    LaunchedEffect(recorder) {
        hasPermission = recorder.hasPermission()
    }

    // Frees the microphone and the take player when the screen leaves composition.
    DisposableEffect(recorder, recordingPlayer) {
        onDispose {
            if (recordingState == RecordingState.RECORDING) recorder.stopRecording()
            if (recordingState == RecordingState.PLAYING_RECORDING) recordingPlayer.stop()
        }
    }

    fun startRecording() {
        // Without permission a tap only asks; the callback stores the answer and returns without
        // recording, so the user must tap again to start.
        if (!hasPermission) {
            micPermission.request { granted ->
                hasPermission = granted
            }
            return
        }
        // When the recorder returns no path, neither the path nor the state changes, so the UI
        // stays in its previous phase.
        val path = recorder.startRecording(context) ?: return
        recordingFilePath = path
        recordingState = RecordingState.RECORDING
    }

    fun stopRecording() {
        // The path stored at start is kept, so the finished take can be replayed.
        recorder.stopRecording()
        recordingState = RecordingState.RECORDED
    }

    fun stopPlayback() {
        // Returning to RECORDED rather than IDLE keeps the take available for another playback.
        recordingPlayer.stop()
        recordingState = RecordingState.RECORDED
    }

    fun playRecording() {
        val path = recordingFilePath ?: return
        // The state is set before play so the stop glyph shows at once; the completion callback
        // puts it back to RECORDED.
        recordingState = RecordingState.PLAYING_RECORDING
        recordingPlayer.play(path) {
            recordingState = RecordingState.RECORDED
        }
    }

    fun moveToNext() {
        // Per-sentence state is cleared first, so the next sentence starts with no take, the
        // reading hidden and an empty waveform.
        if (recordingState == RecordingState.RECORDING) recorder.stopRecording()
        if (recordingState == RecordingState.PLAYING_RECORDING) recordingPlayer.stop()
        recordingFilePath = null
        recordingState = RecordingState.IDLE
        showKana = false
        amplitudes = emptyList()

        // With 3 words, index 0 and 1 advance, while index 2 gives 2 < 2 false and pops the
        // screen; an empty queue (size - 1 = -1) also pops.
        if (currentIndex < wordDetails.size - 1) {
            currentIndex++
        } else {
            navController.popBackStack()
        }
    }

    // Keyed on both arguments, so new navigation arguments reload the queue.
    LaunchedEffect(wordId, exampleId) {
        isLoading = true
        // A null wordId skips the lookup; a null result from getWordDetail also falls through to
        // the favorites branch.
        val word = wordId?.let { app.wordRepository.getWordDetail(it) }
        if (word != null) {
            wordDetails = listOf(word)
            currentIndex = 0
        } else {
            // The favorites query is fixed to the N5 level.
            val levels = setOf("N5")
            val words = app.wordRepository.getFavoriteWords(levels)
            // With no favorites the queue keeps its earlier value (empty on first load), so the
            // empty-state screen appears.
            if (words.isNotEmpty()) {
                wordDetails = words
                currentIndex = 0
                // The reading starts visible only for a single favorite; with two or more it
                // starts hidden and is revealed by tapping the card.
                if (wordDetails.size > 1) showKana = false else showKana = true
            }
        }
        // Cleared on every path, including the empty one, so the screen never stays on the spinner
        // after loading.
        isLoading = false
    }

    // The progress text appears only for multi-word queues; index 1 of 5 shows "(2/5)", and a
    // single word shows nothing.
    Scaffold(topBar = {
        ReviewTopbar(
            "鞑ｅ瓛璺熻",
            modeProgress = if (wordDetails.size > 1) "(${currentIndex + 1}/${wordDetails.size})" else "",
            navController,
            false
        )
    }) { padding ->
        if (isLoading) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding), contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(
                    color = AppColors.primary
                )
            }
            // Ends the content lambda early so no card or buttons render while data loads.
            return@Scaffold
        }

        // Covers both an empty queue and a word that has no example sentences.
        if (currentWord == null || currentExample == null) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        "没有可用的例句",
                        style = AppFont.heading,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(AppSpacing.base))
                    GradientButton("返回", onClick = { navController.popBackStack() })
                }
            }
            return@Scaffold
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = AppSpacing.base),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(AppSpacing.xl))

            // 例句卡片，点击切换假名显示
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(AppRadius.md),
                color = MaterialTheme.colorScheme.surface,
                border = BorderStroke(0.5.dp, MaterialTheme.colorScheme.outline),
            ) {
                // clickable comes before padding, so the whole padded card area toggles the
                // reading, not just the text.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { showKana = !showKana }
                        .padding(AppSpacing.base),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        currentExample.sentence,
                        style = AppFont.heading,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    if (showKana) {
                        Spacer(Modifier.height(AppSpacing.sm))
                        Text(
                            currentExample.reading,
                            style = AppFont.caption,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }

            Spacer(Modifier.height(AppSpacing.xl))

            // 录音波形（仅 RECORDING / RECORDED）
            if (recordingState == RecordingState.RECORDING || recordingState == RecordingState.RECORDED) {
                // 音频波形
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(AppRadius.sm),
                    color = MaterialTheme.colorScheme.surfaceVariant
                ) {
                    // Bars are drawn in the rateAgain color while recording and in the primary
                    // color once the take is finished.
                    val barColor = if (recordingState == RecordingState.RECORDING) AppColors.rateAgain else AppColors.primary
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp)
                            .padding(AppSpacing.sm),
                        horizontalArrangement = Arrangement.spacedBy(2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Each amplitude becomes one equal-width bar whose height fraction is the
                        // value, so values are expected in 0..1; an empty list leaves the strip
                        // blank.
                        amplitudes.forEach { amplitude ->
                            Box(
                                Modifier
                                    .weight(1f)
                                    .fillMaxHeight(amplitude)
                                    .background(barColor, RoundedCornerShape(1.dp))
                            )
                        }
                    }
                }

                Spacer(Modifier.height(AppSpacing.md))

                // 状态文本
                val stateText = when (recordingState) {
                    RecordingState.RECORDING -> "正在录音..."
                    RecordingState.RECORDED -> "录音完成"
                    RecordingState.PLAYING_RECORDING -> "正在回放..."
                    else -> ""
                }
                // Only the live-recording state gets the highlight color; the others use the muted
                // variant.
                val textColor = if (recordingState == RecordingState.RECORDING) {
                    AppColors.rateAgain
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                }
                Text(
                    text = stateText,
                    style = AppFont.caption,
                    color = textColor,
                )
            }

            // Paired with the weighted spacer below the comparison panel, this splits the free
            // height evenly above and below the buttons.
            Spacer(Modifier.weight(1f))

            // 底部 3 个图标按钮
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // 原音
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The original audio plays in the screen's coroutine scope, which is cancelled
                    // when the screen leaves composition; it works in every recording state.
                    Surface(
                        modifier = Modifier
                            .size(60.dp)
                            .clickable { scope.launch { app.audioPlayer.playExample(currentExample) } },
                        shape = CircleShape,
                        color = AppColors.primaryLight,
                        border = BorderStroke(2.dp, AppColors.primary.copy(alpha = 0.3f)),
                    ) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text("\u25B6", style = AppFont.heading, color = AppColors.primary)
                        }
                    }
                    Spacer(Modifier.height(AppSpacing.sm))
                    Text("原音", style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }

                // 录制/停止
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Surface(
                        modifier = Modifier
                            .size(72.dp)
                            .clickable {
                                // A tap while recording stops the take; from IDLE or RECORDED it
                                // starts a new take, which replaces the stored path.
                                when (recordingState) {
                                    RecordingState.RECORDING -> {
                                        stopRecording()
                                    }
                                    RecordingState.RECORDED -> {
                                        startRecording()
                                    }
                                    RecordingState.PLAYING_RECORDING -> {
                                        // Playback is stopped first, which sets RECORDED; if
                                        // startRecording then bails (no permission or no path),
                                        // the screen stays in RECORDED with the old take.
                                        stopPlayback()
                                        startRecording()
                                    }
                                    RecordingState.IDLE -> {
                                        startRecording()
                                    }
                                }
                            },
                        shape = CircleShape,
                        color = if (recordingState == RecordingState.RECORDING) Color(0xFFFF1744) else Color(0xFFFFEBEE),
                        border = BorderStroke(2.dp, if (recordingState == RecordingState.RECORDING) Color(0xFFFF1744) else AppColors.rateAgain.copy(alpha = 0.3f)),
                    ) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            // Shows a white square as a stop glyph while recording and a round
                            // record dot otherwise.
                            if (recordingState == RecordingState.RECORDING) {
                                Box(Modifier.size(24.dp).background(Color.White, RoundedCornerShape(4.dp)))
                            } else {
                                Box(Modifier.size(28.dp).background(AppColors.rateAgain, CircleShape))
                            }
                        }
                    }
                    Spacer(Modifier.height(AppSpacing.sm))
                    Text(
                        if (recordingState == RecordingState.RECORDING) "停止" else "跟读",
                        style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }

                // 回放
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // isPlayable disables the click in IDLE and RECORDING, so those taps are
                    // ignored before reaching the when below.
                    val isPlayable = recordingState == RecordingState.RECORDED || recordingState == RecordingState.PLAYING_RECORDING
                    Surface(
                        modifier = Modifier
                            .size(60.dp)
                            .clickable(enabled = isPlayable) {
                                // Acts as a toggle: a finished take starts playing, and a playing
                                // take stops.
                                when (recordingState) {
                                    RecordingState.RECORDED -> {
                                        playRecording()
                                    }
                                    RecordingState.PLAYING_RECORDING -> {
                                        stopPlayback()
                                    }
                                    else -> {}
                                }
                            },
                        shape = CircleShape,
                        color = if (recordingState == RecordingState.RECORDED || recordingState == RecordingState.PLAYING_RECORDING)
                            AppColors.rateGoodBg else MaterialTheme.colorScheme.surfaceVariant,
                        border = BorderStroke(2.dp,
                            if (recordingState == RecordingState.RECORDED || recordingState == RecordingState.PLAYING_RECORDING) AppColors.success.copy(alpha = 0.3f) else MaterialTheme.colorScheme.outline),
                    ) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text(
                                if (recordingState == RecordingState.PLAYING_RECORDING) "\u25A0" else "\u25B6",
                                style = AppFont.heading,
                                color = if (recordingState == RecordingState.RECORDED || recordingState == RecordingState.PLAYING_RECORDING)
                                    AppColors.success else MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                    Spacer(Modifier.height(AppSpacing.sm))
                    Text("回放", style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }

            }
            // The comparison panel appears only once a take exists, so both its buttons have a
            // recording to use.
            if (recordingState == RecordingState.RECORDED || recordingState == RecordingState.PLAYING_RECORDING) {
                Spacer(Modifier.height(AppSpacing.xl))
                // 原音与录音对比
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(AppRadius.sm),
                    color = MaterialTheme.colorScheme.surfaceVariant,
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(AppSpacing.sm),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        TextButton(onClick = { scope.launch { app.audioPlayer.playExample(currentExample) } }) {
                            Text("听原音", style = AppFont.caption)
                        }
                        // Toggles like the playback button: while the take is playing it stops,
                        // otherwise it starts playback of the stored path.
                        TextButton(onClick = {
                            if (recordingState == RecordingState.PLAYING_RECORDING) stopPlayback() else playRecording()
                        }) {
                            Text("听录音", style = AppFont.caption)
                        }
                    }
                }
            }

            // Second weighted spacer; see the one above the button row.
            Spacer(Modifier.weight(1f))

            // 下一句 / 完成
            val nextLabel = if (currentIndex < wordDetails.size - 1) "下一句" else "完成"
            // The label follows the same test as moveToNext: index 0 of 3 reads "next sentence",
            // and index 2 of 3 reads "done" because the tap will pop the screen.
            GradientButton(
                text = nextLabel,
                onClick = { moveToNext() },
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(vertical = 15.dp),
            )

            Spacer(Modifier.height(AppSpacing.xl))
        }
    }
}
