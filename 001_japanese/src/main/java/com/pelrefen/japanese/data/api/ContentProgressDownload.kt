/*
 * Holds a list of progress records, each a ContentProgressSync entry.
 */
package com.pelrefen.japanese.data.api

data class ContentProgressDownload(
    val progress: List<ContentProgressSync>
)
