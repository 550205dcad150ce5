/*
 * Download payload of word lists, list-word links and a cursor, each possibly null.
 */
package com.pelrefen.japanese.data.api

data class WordListSyncDownloadResponse(
    val lists: List<WordListSync>?,
    val items: List<WordListItemSync>?,
    val cursor: Long? = null
)
