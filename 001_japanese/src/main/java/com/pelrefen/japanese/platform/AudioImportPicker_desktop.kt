package com.pelrefen.japanese.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.pelrefen.japanese.service.transcribe.IncomingMedia

@Composable
actual fun rememberAudioImportPickers(onPicked: (IncomingMedia) -> Unit): AudioImportPickers = remember {
    AudioImportPickers(
        pickFile = { AppToast.show("桌面版暂不支持录音转文字") },
        pickVideo = { AppToast.show("桌面版暂不支持录音转文字") },
    )
}

@Composable
actual fun KeepScreenOn(enabled: Boolean) {}
