/*
 * Declares per-platform pickers for importing audio or video into transcription, plus a composable
 * that keeps the screen on.
 */
package com.pelrefen.japanese.platform

import androidx.compose.runtime.Composable
import com.pelrefen.japanese.service.transcribe.IncomingMedia

/**
 * Each launcher starts a pick, and the result goes to the onPicked given when the pickers were
 * remembered.
 */
class AudioImportPickers(
    val pickFile: () -> Unit,

    val pickVideo: () -> Unit,
)

@Composable
expect fun rememberAudioImportPickers(onPicked: (IncomingMedia) -> Unit): AudioImportPickers

@Composable
expect fun KeepScreenOn(enabled: Boolean)
