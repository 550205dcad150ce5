/*
 * Suspending extension that hands picked media to the session's importPicked and suspends until
 * that call returns.
 */
package com.pelrefen.japanese.ui.tools

import com.pelrefen.japanese.service.transcribe.AudioTranscriptionSession
import com.pelrefen.japanese.service.transcribe.IncomingMedia

private suspend fun AudioTranscriptionSession.importPickedMedia(
    media: IncomingMedia,
) {
    importPicked(media)
}
