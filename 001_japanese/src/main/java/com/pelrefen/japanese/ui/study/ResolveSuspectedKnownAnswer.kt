/*
 * Extends StudyViewModel with the step that settles one suspected-known answer: the repository is
 * told first, then the session's UI state is trimmed.
 */
package com.pelrefen.japanese.ui.study

import com.pelrefen.japanese.domain.model.ReviewContext
import com.pelrefen.japanese.domain.model.WordDetail
import kotlinx.coroutines.flow.update

/**
 * Reports the answer for a suspected-known word to the repository; a failure
 * there is ignored. Unless the session is graduating, the word is then dropped
 * from the local suspected-known set.
 */
internal suspend fun StudyViewModel.resolveSuspectedKnownAnswer(
    graduate: Boolean,
    detail: WordDetail,
    known: Boolean,
    latency: Int,
) {
    // The result is discarded, so a thrown error never stops the state update below.
    runCatching {
        wordRepo.resolveSuspectedKnown(
            detail.word.id,
            known,
            latency,
            ReviewContext(sessionId = sessionId),
        )
    }
    if (!graduate) {
        // The id is removed from the set, so with id 7, {3, 7} becomes {3}; an absent id leaves it
        // unchanged.
        _uiState.update { it.copy(suspectedKnownIds = it.suspectedKnownIds - detail.word.id) }
    }
}
