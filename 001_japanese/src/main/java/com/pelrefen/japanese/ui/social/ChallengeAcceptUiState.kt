/*
 * Immutable screen state for accepting a challenge; it starts loading, with no challenge and no
 * error.
 */
package com.pelrefen.japanese.ui.social

data class ChallengeAcceptUiState(
    val isLoading: Boolean = true,
    val challenge: ChallengeUiItem? = null,
    val errorMessage: String? = null
)
