/*
 * Holds the recording, playback and word-advance logic of a shadow-reading study screen, all
 * working on state holders the caller owns and passes in. A take moves from IDLE to RECORDING to
 * RECORDED, toggles between RECORDED and PLAYING_RECORDING during playback, and returns to IDLE
 * when the next word is shown. The file path set by startRecording is read by playRecording and
 * deleted by moveToNext. The private extension properties give each MutableState a named getter
 * and setter.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.navigation.NavController
import com.pelrefen.japanese.domain.model.WordDetail
import com.pelrefen.japanese.platform.AudioPlayerEngine
import com.pelrefen.japanese.platform.AudioRecorder
import com.pelrefen.japanese.platform.PermissionRequester
import com.pelrefen.japanese.platform.PlatformContext
import java.io.File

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

// ── Top bar ──────────────────────────────────────────────────────────────────
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun shadowReadingTopBar(
    navController: NavController,
    wordDetails: MutableState<List<WordDetail>>,
    currentIndex: MutableIntState,
) {
    // The actions lambda passes its RowScope receiver on as `this`.
    TopAppBar(
        title = { Text("Shadow Reading", fontWeight = FontWeight.Bold) },
        navigationIcon = { shadowReadingNavigationIcon(navController) },
        actions = { shadowReadingActions(wordDetails, currentIndex, this) }
    )
}
