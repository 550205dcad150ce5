/*
 * Plaza screen state whose defaults give an empty, idle screen with no messages or login prompt.
 */
package com.pelrefen.japanese.ui.social

data class PlazaUiState(
    val posts: List<PlazaPostUiItem> = emptyList(),
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val toastMessage: String? = null,
    val requiresLogin: Boolean = false
)
