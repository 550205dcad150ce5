/*
 * Holds a single count, uploaded, returned after a content sync.
 */
package com.pelrefen.japanese.data.api

data class ContentSyncResponse(
    val uploaded: Int
)
