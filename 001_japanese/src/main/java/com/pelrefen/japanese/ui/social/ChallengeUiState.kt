/*
 * Screen state for the challenge list, with separate flags and messages for loading, creating and
 * toasts.
 */
package com.pelrefen.japanese.ui.social

data class ChallengeUiState(
    val challenges: List<ChallengeUiItem> = emptyList(),
    val isLoading: Boolean = false,
    val isCreating: Boolean = false,
    val errorMessage: String? = null,
    val createError: String? = null,
    val toastMessage: String? = null
)
