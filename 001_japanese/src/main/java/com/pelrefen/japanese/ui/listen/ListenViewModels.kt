/*
 * Converts load errors to browse states: Unavailable shows the given empty message, and any other
 * error fails with its own message or a fixed fallback.
 */
package com.pelrefen.japanese.ui.listen

import com.pelrefen.japanese.data.listen.ShadowApiException

internal fun Throwable.toBrowseState(emptyMessage: String): BrowseState = when (this) {
    is ShadowApiException.Unavailable -> BrowseState.Empty(emptyMessage)
    else -> BrowseState.Failed(message ?: "加载失败")
}
