/*
 * Fills two caller-owned Compose states with share data: word levels are computed once from the
 * snapshot, then the video URL is set before the share content.
 */
package com.pelrefen.japanese.ui.listen

import androidx.compose.runtime.MutableState
import com.pelrefen.japanese.data.listen.ListenRepository
import com.pelrefen.japanese.data.listen.ListenShareContent

internal suspend fun loadShareContent(
    snapshot: ListenPlayerViewModel.UiState,
    videoUrl: String,
    durationSec: Double,
    shareVideoUrl: MutableState<String>,
    shareContent: MutableState<ListenShareContent>
) {
    val levels = ListenRepository.shareWordLevels(snapshot.lines, snapshot.activeLine)
    shareVideoUrl.value = videoUrl
    // level reads the precomputed map, so a word missing from it gives null.
    shareContent.value = ListenShareContent.fromPlayer(
        title = snapshot.title,
        subtitle = snapshot.subtitle,
        lines = snapshot.lines,
        activeLine = snapshot.activeLine,
        activeToken = snapshot.activeToken,
        durationSec = durationSec,
        level = { word -> levels[word] }
    )
}
