/*
 * Upload result: a success flag and counts of uploaded lists and items, all nullable.
 */
package com.pelrefen.japanese.data.api

data class WordListSyncUploadResponse(
    val success: Boolean?,
    val uploaded_lists: Int?,
    val uploaded_items: Int?
)
