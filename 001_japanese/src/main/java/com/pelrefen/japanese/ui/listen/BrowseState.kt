/*
 * Loading states for the bookshelf screen; Empty and Failed carry text to show.
 */
package com.pelrefen.japanese.ui.listen

sealed interface BrowseState {
    data object Idle : BrowseState
    data object Loading : BrowseState
    data object Ready : BrowseState
    data class Empty(val message: String) : BrowseState
    data class Failed(val message: String) : BrowseState
}
