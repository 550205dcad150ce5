/*
 * State of the suggestion board: the listed suggestions, the loading flag, the last load error,
 * and the ids whose vote request is still running.
 */
package com.pelrefen.japanese.ui.report

import com.pelrefen.japanese.data.api.SuggestionResponse

data class SuggestionBoardUiState(
    val items: List<SuggestionResponse> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null,
    /** Suggestion ids with a vote in flight; their vote button is disabled. */
    val busyIds: Set<String> = emptySet(),
)
