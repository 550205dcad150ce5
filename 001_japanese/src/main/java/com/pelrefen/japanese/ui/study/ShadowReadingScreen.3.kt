/*
 * Two private composables draw the playback controls for a shadow-reading recording from a shared
 * MutableState<RecordingState>. Each reads recordingState.value during composition, so Compose
 * redraws the icon whenever that state changes. Both switch to a stop glyph only while the state
 * is PLAYING_RECORDING.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.StopCircle
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelrefen.japanese.ui.theme.AppColors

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
