/*
 * Builds the shadow-reading control row. The left column plays the original audio for the current
 * example, and the right column plays or stops the user's recording. The caller owns the recording
 * state and file path and passes them in as MutableState objects. The click handler reads the
 * state to choose between playing and stopping, and the icon reads the same state. Any write to
 * recordingState.value therefore recomposes the button's icon.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.WordExample
import com.pelrefen.japanese.platform.AudioPlayerEngine
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Row of controls for playing the original audio and for playing or stopping the user's recording.
@Composable
private fun ShadowReadingControls(
    scope: CoroutineScope,
    app: AppContainer,
    currentExample: WordExample,
    recordingPlayer: AudioPlayerEngine,
    recordingState: MutableState<RecordingState>,
    recordingFilePath: MutableState<String>,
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
                IconButton(onClick = { scope.launch { loadShadowReadingExample(app, currentExample) } }) {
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
                            // Only PLAYING_RECORDING leads to a stop. Every other state goes to
                            // playRecording with the stored file path.
                            RecordingState.PLAYING_RECORDING -> stopPlayback(recordingPlayer, recordingState)
                            else -> playRecording(recordingPlayer, recordingFilePath, recordingState)
                        }
                    },
                ) {
                    // The icon is drawn from recordingState, so it changes whenever the state
                    // changes.
                    recordingIconContent(recordingState)
                }
            }
        }
}
