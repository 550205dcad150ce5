/*
 * Persists mastery for a word and sets the local flag, then recomputes the badge from freshly read
 * progress and the last wrong IDs before showing a toast.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.runtime.MutableState

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.platform.AppToast
import com.pelrefen.japanese.service.MasteryBadge
import com.pelrefen.japanese.service.RetentionMetrics

/**
 * 将词标记为「已掌握」，随后按最新进度与 [lastWrongIdsState] 重新计算掌握徽章并提示。
 */
private suspend fun markWordMastered(
    app: AppContainer,
    wordId: Long,
    isMasteredState: MutableState<Boolean>,
    lastWrongIdsState: MutableState<Set<Long>>,
    masteryBadgeState: MutableState<MasteryBadge>,
) {
    // Awaited first, so the getProgress read below comes after the mastered write.
    app.wordRepository.markMastered(wordId)
    isMasteredState.value = true
    // 同步刷 masteryBadge，无需等下次进入词卡才更新。
    masteryBadgeState.value = RetentionMetrics.badge(app.wordRepository.getProgress(wordId), lastWrongIdsState.value)
    AppToast.show("已标记为掌握")
}
