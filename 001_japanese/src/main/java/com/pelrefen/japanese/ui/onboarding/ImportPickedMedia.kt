/*
 * Imports one picked media item through audio transcription, then calls onImport, which is skipped
 * if importPicked throws.
 */
package com.pelrefen.japanese.ui.onboarding

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.service.transcribe.IncomingMedia

/**
 * 把选中的媒体交给音频转写会话导入，导入完成后调用 [onImport]。
 */
internal class ImportPickedMedia(
    private val media: IncomingMedia,
    private val onImport: () -> Unit,
) {
    suspend fun importAndNotify() {
        AppContainer.instance.audioTranscription.importPicked(media)
        onImport()
    }
}
